package app.tellalix;

import static org.junit.Assert.*;

import org.junit.Test;

public class DesktopSizeTest {
    @Test public void fitsTheMemoryBudgetInMultiplesOfFour() {
        // 24 bytes a pixel: a 1280x720 budget halves each side.
        assertArrayEquals(new int[] {1280, 720}, DesktopSize.fit(2560, 1440, 921_600L * 24));
        // The budget stops at 1920x1080 pixels, and a smaller screen is never scaled up.
        assertArrayEquals(new int[] {1920, 1080}, DesktopSize.fit(2560, 1440, Long.MAX_VALUE));
        assertArrayEquals(new int[] {1364, 768}, DesktopSize.fit(1366, 768, Long.MAX_VALUE));
        // No memory still leaves 960x240 pixels (552x412 here), and no side goes below 640x360.
        assertArrayEquals(new int[] {640, 412}, DesktopSize.fit(4000, 3000, 0));
    }
}
