/*
 * Host of the method whose timing logPmResultsForSdt reports as RUN_AVG; loaded only after its
 * decoration.
 */
package fr.cea.impact.moteur.scheduler;

public class SequenceAcquisition implements Runnable {

    @Override
    public void run() {
    }
}
