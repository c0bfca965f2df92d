package ru.pelraro.mrgservice.data;

/**
 * The answer of the country lookup: two-letter country code and region code.
 */
public class Country {
    public String country;
    public String region;
}
