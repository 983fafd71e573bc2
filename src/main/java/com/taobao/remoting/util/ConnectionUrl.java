/*
 * Parses connection strings of the form host:port?KEY=value&KEY=value into objects that hold the
 * host, its resolved IP, the port and a sorted map of upper-cased properties pre-filled with
 * defaults. The static get checks a soft-referenced cache keyed by the raw string and parses only
 * on a miss. The static timeout, serialize, reconnect and address helpers all go through get, then
 * parse one property as a number or boolean. Equality and hash code use a canonical string rebuilt
 * from the sorted properties, so differently written URLs with the same effective settings are
 * equal.
 */
package com.taobao.remoting.util;

import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionUrl{
    /**
     * Keyed by the exact input string; values are soft references, so the collector may clear them
     * under memory pressure and get then parses again.
     */
    static ConcurrentHashMap<String, SoftReference<ConnectionUrl>> parsedUrls = new ConcurrentHashMap<String, SoftReference<ConnectionUrl>>();
    static volatile boolean isCollected = false;
    private final String origonalURL;
    private final String formatedURL;
    private final int hashcode;
    private String targetAddr;
    private String targetAddrIP;
    private int targetPort;

    /**
     * Not atomic: concurrent first calls for one string may each parse, and the last put replaces
     * the earlier entry; the instances are still equal by equals.
     */
    public static ConnectionUrl get(String url) {
        SoftReference<ConnectionUrl> softRef = parsedUrls.get(url);
        ConnectionUrl urlObject = null == softRef ? null : softRef.get();
        if (null != urlObject){
            return urlObject;
        }
        ConnectionUrl returnObject = new ConnectionUrl(url);
        parsedUrls.put(url, new SoftReference<ConnectionUrl>(returnObject));
        return returnObject;
    }
    /**
     * A property missing from the URL falls back to its constructor default, 1000 here; a
     * non-numeric value given in the URL throws NumberFormatException.
     */
    public static long getConnectTimeout(String url){
        ConnectionUrl urlObj = get(url);    
        return Long.parseLong(urlObj.getProperty("_CONNECTTIMEOUT"));
    }
    
    public static long getReadTimeout(String url){
        ConnectionUrl urlObj = get(url);    
        return Long.parseLong(urlObj.getProperty("_TIMEOUT"));
    }
    
    public static int getIdleTimeout(String url){
        ConnectionUrl urlObj = get(url);    
        return Integer.parseInt(urlObj.getProperty("_IDLETIMEOUT"));
    }
    
    public static int getMaxReadIdle(String url){
        ConnectionUrl urlObj = get(url);    
        return Integer.parseInt(urlObj.getProperty("_MAXREADIDLETIME"));
    }
    
    public static byte getSerializeProtocol(String url){
        ConnectionUrl urlObj = get(url);    
        return Byte.parseByte(urlObj.getProperty("_SERIALIZETYPE"));
    }
    
    public static boolean isAutoReconnect(String url){
        ConnectionUrl urlObj = get(url);    
        return Boolean.parseBoolean(urlObj.getProperty("_AUTORECONNECT"));
    }
    
    /**
     * Built from the host name, not from the IP already resolved in the constructor.
     */
    public static InetSocketAddress socketAddr(String url){
        ConnectionUrl targetUrl = get(url);         
        return new InetSocketAddress(targetUrl.getTargetAddr(), targetUrl.getTargetPort());
    }
    
    static int cachedInstanceCount(){
        return parsedUrls.size();
    }
    
    static void clearCachedUrls(){
        parsedUrls.clear();
    }

    /**
     * Runs when the collector finalizes an instance: it removes the cache entry for its raw URL
     * and sets isCollected.
     */
    @Override
    protected void finalize() {      
        isCollected = true;
        parsedUrls.remove(origonalURL);
    }

    /**
     * Sorted by key, which makes the order of properties in formatedURL independent of their order
     * in the input.
     */
    private TreeMap<String, String> connectProps = new TreeMap<String, String>();

    private ConnectionUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException("传入ConnectionUrl构造函数的参数为NULL.");
        }
        origonalURL = url;

        // set defaults
        putProp("_CONNECTTIMEOUT", String.valueOf(1000L));
        putProp("_IDLETIMEOUT", String.valueOf(10L));
        putProp("_AUTORECONNECT", String.valueOf(false));
        putProp("_AUTORECONNECT_SLEEPTIME", String.valueOf(1000L));
        putProp("_HEARBEAT", String.valueOf(false));
        putProp("_CONNECTIONNUM", String.valueOf(1));
        putProp("_TIMEOUT", String.valueOf(3000L));
        putProp("_MAXREADIDLETIME", "30");

        // Text before the first ":" is the host; a missing colon or an empty host, as in ":80", is
        // rejected.
        int firstSep = url.indexOf(":");
        if (firstSep <= 0) {
            throw new IllegalArgumentException("ConnectionUrl构造函数参数错误: " + url);
        }

        targetAddr = url.substring(0, firstSep);
        try {
            // Resolves the host during construction, so an unknown host fails with an
            // IllegalArgumentException wrapping the lookup error.
            targetAddrIP=InetAddress.getByName(targetAddr).getHostAddress();
        }catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // With a "?", the port lies between ":" and "?"; for "h:9600?_TIMEOUT=5" that gives 9600.
        // A non-numeric port throws NumberFormatException.
        int secondSep = url.indexOf("?");
        if (secondSep > 0) {
            targetPort = Integer.parseInt(url.substring(firstSep + 1, secondSep));
            String propsString = url.substring(secondSep + 1);
            String[] props = propsString.split("&");
            for (int i = 0; i < props.length; i++) {
                String[] propPair = props[i].split("=");  
                // Keys are upper-cased so "_timeout=5" overrides the _TIMEOUT default, while
                // values keep their case. A pair with no "=" throws
                // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
                putProp(propPair[0].toUpperCase(), propPair[1]);
            }
        } else {
            targetPort = Integer.parseInt(url.substring(firstSep + 1));
        }  
        // _SERIALIZETYPE defaults to 1 only when the URL did not set it.
        if(null==connectProps.get("_SERIALIZETYPE")){
            putProp("_SERIALIZETYPE", String.valueOf(1));
        }
        // "h:80" formats as "h:80?_AUTORECONNECT=false&..." with all nine keys in sorted order, so
        // "h:80" and "h:80?_timeout=3000" give the same string.
        formatedURL = toURL(targetAddr, targetPort, connectProps);
        hashcode = formatedURL.hashCode();
    }

    private void putProp(String k, String v) {
        connectProps.put(k, v);
    }

    public String getTargetAddr() {
        return targetAddr;
    }

    public String getTargetAddrIP() {
        return targetAddrIP;
    }
    
    public int getTargetPort() {
        return targetPort;
    }   

    /**
     * Upper-cases the name, so lookups ignore case; an unknown key returns null.
     */
    public String getProperty(String propertyName) {
        return connectProps.get(propertyName.toUpperCase());
    }

    /**
     * Returns the live map, so changes made through it alter later getProperty results but not
     * formatedURL or the hash code.
     */
    public TreeMap<String, String> getProperties() {
        return connectProps;
    }    

    public String toString() {
        return formatedURL;
    }

    /**
     * Appends "?" and then "KEY=value&" for each entry in the map's iteration order. The final
     * deleteCharAt drops the trailing "&", or for an empty map the "?", giving "ip:port".
     */
    public static String toURL(String ip, int port, Map<String, String> prop) {
        StringBuilder sb = new StringBuilder();
        sb.append(ip).append(":").append(port).append("?");      

        for(Map.Entry<String, String> entry : prop.entrySet()) {
            sb.append(entry.getKey().toUpperCase());
            sb.append("=");
            sb.append(entry.getValue());
            sb.append("&");
        } 
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Case-sensitive match on a whole key followed by "=", unlike getProperty. Example:
     * "h:1?_TIMEOUT=3000&_X=1" with "_TIMEOUT" and "500" gives "h:1?_TIMEOUT=500&_X=1".
     */
    public static String replaceProperty(String url, String key, String value) {
        StringBuilder sb = new StringBuilder(url);
        int keyIdx = url.indexOf(key + "=");
        // Only a whole key matches: part of a longer key is skipped, so it must follow "?" or "&".
        while (keyIdx > 0 && url.charAt(keyIdx - 1) != '?' && url.charAt(keyIdx - 1) != '&') {
            keyIdx = url.indexOf(key + "=", keyIdx + 1);
        }
        // A new key goes after "?" if the URL has no query, else after "&": "h:1" with "_X" and
        // "2" becomes "h:1?_X=2".
        int questionIdx = url.indexOf('?');
        if(keyIdx < 0) {
            sb.append(questionIdx < 0 ? "?" : "&");
            sb.append(key).append("=").append(value);
            return sb.toString();
        }else{
            // The old value runs from just past "=" to the next "&", or to the end of the URL.
            int startIdx = keyIdx + key.length() + 1;
            int endIdx = url.indexOf('&', startIdx);
            if(endIdx < 0){
                sb.replace(startIdx, url.length(), value);
            } else {
                sb.replace(startIdx, endIdx, value);
            } 
            return sb.toString();
        }
    }    

    /**
     * Cached from formatedURL, which keeps it consistent with equals comparing the same string.
     */
    public int hashCode() { 
        return hashcode;
    }

    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConnectionUrl another = (ConnectionUrl) obj;
        return toString().equals(another.toString());
    }

    // 本机回环IP(127.0.0.1,localhost)
    public static boolean isLocalhost(String host) {
        return ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host));
    }

    // 本机真实IP
    public static String localhostRealIP() {
        // Returns null, after printing the stack trace, if the local host name cannot be resolved.
        String realIP = null;
        try {
            realIP = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realIP;
    }

    
    /**
     * Demonstrates parsing: it prints 2, and the extra key is stored as "SCRAP".
     */
    public static void main(String[] args) {
        ConnectionUrl url = get("192.168.207.169:9600?_SERIALIZETYPE=2&_AUTORECONNECT=false&_HEARBEAT=true&_IDLETIMEOUT=5&_CONNECTTIMEOUT=5000&_TIMEOUT=3000" + "&SCRAP=0");
        System.out.println(url.getProperty("_SERIALIZETYPE"));
    }
}
