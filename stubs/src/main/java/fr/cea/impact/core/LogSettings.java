/*
 * Stand-in for the outside logging library: prints log lines on the standard output and times
 * sections with a shared chrono.
 */
package fr.cea.impact.core;

public class LogSettings {

    public static final Chrono chrono = new Chrono();

    public static void printLn(String line) {
        System.out.println(line);
    }

    public static class Chrono {

        private long startNanos;
        private long stopNanos;

        public void start() {
            startNanos = System.nanoTime();
        }

        public void stop() {
            stopNanos = System.nanoTime();
        }

        /**
         * The label and the milliseconds measured between the last start and stop.
         */
        public String getDeltaMsStr(String label) {
            return String.format("%s %.3f ms", label, (stopNanos - startNanos) / 1_000_000.);
        }
    }
}
