/*
 * One shared UTF-8 Charset, used wherever text is encoded for the network or decoded from it.
 */
package com.syvaria.library.tools;

import java.nio.charset.Charset;

public class CharsetUtil
{
    public static final Charset DEFAULT_CHARSET_FOR_NET = Charset.forName("UTF-8");
}
