/*
 * Subclass of HessianInput that only passes the stream to its parent and adds no behavior of its
 * own.
 */
package com.taobao.remoting.serialize.impl.hessian;

import com.caucho.hessian.io.HessianInput;

import java.io.InputStream;

/**
 * ClassLoaderSerialization所用的HESSIAN输入流
 */
public class HessianInputFix extends HessianInput {
    public HessianInputFix(InputStream is) {
        super(is);
    }
}
