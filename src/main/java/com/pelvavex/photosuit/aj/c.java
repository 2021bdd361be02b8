package com.pelvavex.photosuit.aj;

public class c {
	public static final int j = 101;
}
