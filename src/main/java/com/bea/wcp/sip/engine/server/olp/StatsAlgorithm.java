package com.bea.wcp.sip.engine.server.olp;

import java.util.Arrays;

/** Different algorithms to compute stats collector's values
 */
public enum StatsAlgorithm {
    /**
     * Constant names are matched by Threshold through valueOf, so the algorithm name in the
     * descriptor must be spelled exactly as here, including "percntile".
     */
    percntile, average, value, rate;

    // calculate the value from the sample array with the given algorithm
    /**
     * 
     * @param samples
     *            the samples to compute
     * @param index
     *            where the most recent sample is in the sample array
     * @param interval
     *            the interval between samples
     * @param algAlg
     *            the algorithm
     * @param algAttr
     *            for algorithms like percntile, the attribute(75 for 75%)
     * @return the computed value, or 0 if not enough samples are available
     */
    public static float calculate(Float[] samples, int index, int interval, StatsAlgorithm algAlg, int algAttr) {
        // flush out the pre-computed value before adding it up
        float acc = 0.0f;
        // for percntile sorts and value just return the raw data
        switch (algAlg) {
        // the raw data is the most recent sample
        case value:
            return samples[index];
        // return last - first / (lenght - 1) X interval
        case rate: {
            if (samples.length > 1) {
                if (index != samples.length - 1) {
                    // the oldest sample follows the most recent one; we return the most recent value
                    // subtracted by oldest value divided by (samples.length -1)
                    // X time between samples
                    if (samples[index + 1] != null) {
                    // The slot after index holds the oldest sample. Interval is in ms, so this
                    // gives change per second. For example, 5 slots, 1000 ms, newest 50 and oldest
                    // 10 give (50-10)/(4*1000)*1000 = 10.
                    return (samples[index] - samples[index + 1]) / ((samples.length - 1) * interval) * 1000;
                    } else {
                        // A null oldest slot means the ring has not filled yet, so rate stays 0
                        // until a full window exists.
                        return 0.0f;
                    }
                } else {
                    // in case the most recent sample is the last one then we use the first
                    // and the last to calculate the rate
                    if (samples[0] != null) {
                    return (samples[samples.length - 1] - samples[0]) / ((samples.length - 1) * interval) * 1000;
                    } else {
                        return 0.0f;
                    }
                }
            } else {
                return 0.0f;
            }
        }
        case average: {
            for (Float samples1 : samples) {
                    if (samples1 == null) {
                        // Until every slot has been written once, the average is 0 rather than an
                        // average over fewer samples.
                        return 0.0f;
                    }
                    acc += samples1;
            }
            return acc / samples.length;
        }
        case percntile: {
            Float[] array2Sort = new Float[samples.length];
            array2Sort = samples.clone();
            try {
                // Sorting null elements throws NullPointerException, so percentile is 0 until the
                // window is full.
                Arrays.sort(array2Sort);
            } catch (NullPointerException e) {
                return 0.0f;
            }
            // compute percntile
            int p = algAttr;
            int integeralPart = 0; // the integer part
            double fractionalPart = 0; // the fractional part

            // set percntile attribute to p
            double idx = ((double) (samples.length - 1) * p) / 100;
            // get the "floor" value of the index
            integeralPart = (int) Math.floor(idx);
            // the remainder is used to interpolate between neighbouring values
            fractionalPart = idx - integeralPart;

            // This happens for p=100, where there is no upper neighbour to interpolate with.
            if (integeralPart + 1 == samples.length) {
                return array2Sort[integeralPart];
            } else {
                return (float) (array2Sort[integeralPart] + fractionalPart
                        * (array2Sort[integeralPart + 1] - array2Sort[integeralPart]));
            }
        }

        default:
            return 0.0f;
        }
    }
}
