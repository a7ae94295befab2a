package com.wellaren.data;

/**
 * One labelled, formatted count.
 */
public final class StatisticsItem {
    public String label;
    public String value;
}
