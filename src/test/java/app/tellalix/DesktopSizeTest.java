package app.tellalix;

import static org.junit.Assert.*;

import org.junit.Test;

public class DesktopSizeTest {
    @Test public void fitsTheMemoryBudgetInMultiplesOfFour() {
        assertArrayEquals(new int[] {1920, 1080}, DesktopSize.fit(2560, 1440, 2_073_600L * 24));
        // The budget is capped at 1920x1080 pixels however much memory there is.
        assertArrayEquals(new int[] {1920, 1080}, DesktopSize.fit(2560, 1440, Long.MAX_VALUE));
        assertArrayEquals(new int[] {1364, 768}, DesktopSize.fit(1366, 768, Long.MAX_VALUE));
        // Little memory still leaves 960x240 pixels, and the sides never go below 640x360.
        assertArrayEquals(new int[] {640, 360}, DesktopSize.fit(2560, 1440, 0));
    }
}
