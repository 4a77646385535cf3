/*
 * Reads the censor reply: a caller checks error first, then scans predicts for any entry with hit
 * true, and each entry names its model.
 */
package com.lordavia.commonapi.entiy;

import java.util.List;

/**
 * Image censor answer: error 0 is ok, 2 an invalid token; a hit predict flags the image.
 */
public class ToutiaoResponse {
    private int error;
    /**
     * Nothing initializes this list, so it stays null when the reply omits it.
     */
    private List<Predict> predicts;

    public int getError() {
        return error;
    }

    public List<Predict> getPredicts() {
        return predicts;
    }

    public static class Predict {
        private String model_name;
        private boolean hit;

        public String getModel_name() {
            return model_name;
        }

        public boolean isHit() {
            return hit;
        }
    }
}
