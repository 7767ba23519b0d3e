package app.tellalix;

final class DesktopSize {
    // Scales the screen down to a pixel budget derived from available memory, keeping multiples of 4.
    static int[] fit(int screenWidth, int screenHeight, long availableBytes) {
        // A 2560x1440 screen with a 2,073,600-pixel budget gets scale 0.75, giving 1920x1080.
        long pixelBudget = Math.max(960L * 240L, Math.min(1920L * 1080L, availableBytes / 24L)); double scale = Math.min(1, Math.sqrt(pixelBudget / (double) ((long) screenWidth * screenHeight))); int width = Math.max(640, (int) (screenWidth * scale) / 4 * 4), height = Math.max(360, (int) (screenHeight * scale) / 4 * 4);
        return new int[]{width, height};
    }
}
