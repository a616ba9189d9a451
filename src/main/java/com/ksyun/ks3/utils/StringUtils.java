package com.ksyun.ks3.utils;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
