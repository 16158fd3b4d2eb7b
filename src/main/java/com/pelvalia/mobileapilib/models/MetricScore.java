/*
 * Score record linking a Metric to an integer total and a subject name.
 */
package com.pelvalia.mobileapilib.models;

public class MetricScore {
    public Metric Metric;
    public int Total;
    public String SubjectName;
}
