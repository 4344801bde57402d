/*
 * The performance monitoring that HAL hands out, on the emulated device.
 */
package fr.m2m.hal;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.settings.data.implementations.FullSettingsDataGeneric;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test gets a HAL with GENERIC opened and configured, and a handler on the "PM" logger that
 * records what logPmResultsForSdt logs.
 */
class PerformanceMonitoringTest {

    /**
     * Kept as a string so nothing loads the class before decorateClass and
     * commitAllClassDecoration; Class.forName loads it afterwards.
     */
    private static final String SEQUENCE_ACQUISITION = "fr.cea.impact.moteur.scheduler.SequenceAcquisition";

    @TempDir
    File root;
    HAL hal;
    PerformanceMonitoring pm;
    /**
     * Logger.getLogger returns the one shared logger of that name, so the handler must be removed
     * after each test or it would keep filling an old map.
     */
    final Logger pmLogger = Logger.getLogger("PM");
    /** The last parameter logged under each message of the PM logger. */
    final Map<String, Object> logged = new HashMap<>();
    final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the first parameter is kept, and a later record with the same message
            // overwrites the earlier one.
            logged.put(record.getMessage(), record.getParameters()[0]);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void initialize() throws IOException {
        hal = TestSupport.emulatedHAL(root);
        hal.selectFirmware(EnumFirmwareCategory.GENERIC);
        hal.openFirmware();
        // At this PRF the ring buffer is full within a millisecond of a RECORD start.
        hal.configure(new FullSettingsDataGeneric(1_000_000, 256, 50, null));
        pm = (PerformanceMonitoring) hal.getPerformanceMonitoring();
        pmLogger.addHandler(handler);
    }

    @AfterEach
    void terminate() {
        pmLogger.removeHandler(handler);
        hal.terminate();
    }

    @Test
    void probesSampleWhileStartedAndAreReported() throws Exception {
        // Before any probe has sampled, the CPU and ring buffer averages are logged as -1.
        pm.logPmResultsForSdt();
        assertEquals(-1, logged.get("CPU_AVG"));
        assertEquals(-1, logged.get("RINGBUFFER_AVG"));

        hal.getAcquisitionEngine().start(EAcquisitionMode.RECORD);
        pm.start();
        // Just over a second of sampling while the 1 MHz recording keeps the ring buffer full, so
        // each ring buffer measure is 100.00 %.
        Thread.sleep(1100);
        pm.stop();
        hal.getAcquisitionEngine().stop();

        String printed = TestSupport.printedBy(pm::printStat);
        assertTrue(printed.contains("--- CPU Load:"), printed);
        assertTrue(printed.contains("--- RAM Load:"), printed);
        // Checks the exact layout: a header line, the average with two decimals, then the measures
        // opening with 100.00.
        assertTrue(printed.contains("--- Ring Buffer Load:" + System.lineSeparator() + "    Average=100.00 %" + System.lineSeparator() + "    Measures={ 100.00; "), printed);

        File csv = new File(root, "pm.csv");
        pm.exportToCSV(csv);
        List<String> rows = Files.readAllLines(csv.toPath());
        // The CSV opens with a title row and format version 1; the ring buffer average is written
        // without decimals, and the CPU measures fill one row of semicolon-terminated numbers.
        assertEquals("Capture Performance Monitoring Results:;Version;1", rows.get(0));
        assertTrue(rows.contains("Ring Buffer Load AVG (%);100"), rows.toString());
        assertTrue(rows.stream().anyMatch(row -> row.matches("CPU Load \\(%\\);(-?[0-9.]+;)+")), rows.toString());
        assertTrue(rows.contains("Methods call stats:"), rows.toString());

        pm.logPmResultsForSdt();
        // Once measured, averages are logged as Double values, 100.0 for the full ring buffer.
        assertEquals(100.0, logged.get("RINGBUFFER_AVG"));
        assertInstanceOf(Double.class, logged.get("CPU_AVG"));

        pm.reset();
        // After reset the measures print as empty braces.
        assertTrue(TestSupport.printedBy(pm::printStat).contains("Measures={  }"));
    }

    @Test
    void decoratedMethodCallsAreTimed() throws Exception {
        pm.decorateClass(SEQUENCE_ACQUISITION, "run", null);
        // Decorations are recorded first and applied together here; only then is the class loaded
        // by name and instantiated.
        pm.commitAllClassDecoration();
        Runnable sequence = (Runnable) Class.forName(SEQUENCE_ACQUISITION).getDeclaredConstructor().newInstance();
        // The first call creates the probe; start enables it.
        sequence.run();
        pm.start();
        // Three calls while started, so the count is 3 and the untimed first call is left out.
        for (int i = 0; i < 3; i++) {
            sequence.run();
        }
        pm.stop();

        assertTrue(TestSupport.printedBy(pm::printStat).contains("[" + SEQUENCE_ACQUISITION + ".run []]: CallCount=3 "));
        File csv = new File(root, "pm.csv");
        pm.exportToCSV(csv);
        // A method's CSV row starts with class.method [] and then its call count.
        assertTrue(Files.readAllLines(csv.toPath()).stream().anyMatch(row -> row.startsWith(SEQUENCE_ACQUISITION + ".run [];3;")));
        pm.logPmResultsForSdt();
        // For the run method, the SDT log uses the key RUN_AVG.
        assertTrue(logged.containsKey("RUN_AVG"));

        // A reset while monitoring clears the counts and leaves the timing on.
        pm.start();
        pm.reset();
        sequence.run();
        // Only the single call made after the reset remains, counted as 1.
        pm.start();
        pm.stop();
        assertTrue(TestSupport.printedBy(pm::printStat).contains("[" + SEQUENCE_ACQUISITION + ".run []]: CallCount=1 "));
    }
}
