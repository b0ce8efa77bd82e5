/*
 * Pairs an opening and a closing time, both kept as unparsed strings.
 */
package com.elvetro.nElvetro.model;

public class OpeningHours {

    public String openTime;
    public String closeTime;
}
