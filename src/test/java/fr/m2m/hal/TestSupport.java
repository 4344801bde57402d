/*
 * What the HAL tests share: a HAL initialized on the emulated device, and the lines a call prints.
 */
package fr.m2m.hal;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

final class TestSupport {

    /**
     * halRoot is <root>/hal with both firmware images, tmpRootPCEmu <root>/emu; tmpRootRealSystem
     * does not exist.
     */
    static HAL emulatedHAL(File root) throws IOException {
        File firmware = new File(root, "hal/firmware");
        firmware.mkdirs();
        Files.write(new File(firmware, "GENERIC.bin").toPath(), new byte[] {1});
        Files.write(new File(firmware, "ATFM.bin").toPath(), new byte[] {2});
        new File(root, "emu").mkdirs();
        HAL hal = new HAL();
        hal.initialize(new File(root, "hal"), new File(root, "real"), new File(root, "emu"), EnumPlatform.PC_EMULATION, EnumMuxUS.MUX_64);
        return hal;
    }

    static String printedBy(Runnable call) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        out.print(printed);
        return printed.toString();
    }
}
