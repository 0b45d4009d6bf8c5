/*
 * Holds a message code and a static routine that chooses which texture pack resolution to load for
 * a screen size. The routine compares the screen, turned to landscape, against a fixed list of
 * sizes and returns a Resolution turned back to the screen's orientation.
 */
package com.qualario.pigame;

import java.util.ArrayList;

final class PiGameHelper {

    static final int kMsgSurfaceResizedForFirstTime = 1;

    // Picks the largest texture pack that fits the screen in landscape terms;
    // equal areas are decided by the smaller width and height difference.
    static Resolution AscertainBestTexturePack(int screenWidth, int screenHeight) {

        // A new list is built on every call, so turning the chosen entry to portrait below never
        // affects later calls.
        ArrayList<Resolution> availableResolutions = new ArrayList<Resolution>();
        availableResolutions.add(new Resolution(480, 320));
        availableResolutions.add(new Resolution(960, 540));
        availableResolutions.add(new Resolution(960, 640));
        availableResolutions.add(new Resolution(1024, 768));
        availableResolutions.add(new Resolution(320, 240));
        availableResolutions.add(new Resolution(400, 240));
        availableResolutions.add(new Resolution(640, 240));
        availableResolutions.add(new Resolution(640, 360));
        availableResolutions.add(new Resolution(854, 480));
        availableResolutions.add(new Resolution(800, 400));
        availableResolutions.add(new Resolution(800, 600));
        availableResolutions.add(new Resolution(1280, 800));
        availableResolutions.add(new Resolution(1366, 768));
        availableResolutions.add(new Resolution(800, 480));
        availableResolutions.add(new Resolution(1024, 600));
        availableResolutions.add(new Resolution(1280, 752));

        Boolean screenIsPortraitOrientation = false;

        // Working in landscape lets one list serve both orientations; the flag records that the
        // result must be swapped back.
        if (screenHeight > screenWidth) {
            screenIsPortraitOrientation = true;
            int temp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = temp;
        }

        int closestIndex = -1;
        int closestArea = -1;
        int closestDifference = Integer.MAX_VALUE;

        // For 1280x720, 960x640 and 1024x600 both fit with area 614400; their differences are
        // 320+80=400 and 256+120=376, so 1024x600 wins, while 1024x768 and 1280x752 are skipped
        // for being taller than 720.
        for (int i = 0; i < availableResolutions.size(); ++i) {
            int thisWidth = availableResolutions.get(i).Width;
            int thisHeight = availableResolutions.get(i).Height;
            int thisArea = thisWidth * thisHeight;

            if (thisWidth <= screenWidth && thisHeight <= screenHeight) {
                if (thisArea == closestArea) { // duplicate
                    int thisDifference = Math.abs(thisWidth - screenWidth) +
                            Math.abs(thisHeight - screenHeight);
                    if (thisDifference < closestDifference) {
                        closestIndex = i;
                        closestArea = thisArea;
                        closestDifference = thisDifference;
                    }
                } else if (thisArea > closestArea) {
                    closestIndex = i;
                    closestArea = thisArea;
                    closestDifference = Math.abs(thisWidth - screenWidth) +
                            Math.abs(thisHeight - screenHeight);
                }
            }
        }

        // If nothing fits, such as a screen under 320x240 in landscape terms, closestIndex is
        // still -1 and get throws an IndexOutOfBoundsException.
        Resolution resolution = availableResolutions.get(closestIndex);
        // A 720x1280 portrait screen thus gets 600x1024.
        if (screenIsPortraitOrientation) {
            int temp = resolution.Height;
            resolution.Height = resolution.Width;
            resolution.Width = temp;
        }

        return resolution;
    }

}
