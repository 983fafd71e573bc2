/*
 * Writes byte 7, reserves a named 4-byte int, adds a 3-byte slice and byte 9, then fills the int
 * with 258. That value shows up big-endian as 0, 0, 1, 2 where it was reserved.
 */
package com.taobao.remoting.serialize.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A length skipped before a reused slice is filled in where it was skipped.
 */
public class SliceOutputStreamTest {

	@Test
	public void skippedIntsAreFilledAcrossAddedSlices() throws Exception {
		SliceOutputStream out = new SliceOutputStream();
		out.write(7);
		out.skipInt("len");
		// A second skip or fill under the same name returns false.
		assertFalse(out.skipInt("len"));
		out.addSlice(new byte[] { 1, 2, 3 });
		out.write(9);
		out.writeSkippedInt("len", 258);
		assertFalse(out.writeSkippedInt("len", 1));

		assertEquals(3, out.sliceCount());
		assertEquals(9, out.size());
		assertArrayEquals(new byte[] { 7, 0, 0, 1, 2, 1, 2, 3, 9 }, out.toByteArray());
	}
}
