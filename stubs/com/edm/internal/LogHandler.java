/*
 * Stand-in for the platform's internal library com.edm.internal (served by no registry):
 * its callers only construct it; the log lines go through SLF4J.
 */
package com.edm.internal;

public class LogHandler {
}
