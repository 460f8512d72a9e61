// Stand-in for the native ECG algorithm library (llanalysis and the JNI libraries behind FunctionNative and
// NativePulseAnalysis), which cannot be had: Robolectric shadows, listed in robolectric.properties with
// com.torvoro.cutils instrumented, that compute plainly from their input. The pushed ECG stream is taken at
// 250 samples a second (the device's 125, doubled by BleConnectionService); R peaks are the points where the
// signal leaves its running mean by more than half of the largest such departure of the last two seconds.
package standin;

import com.torvoro.cutils.FunctionNative;
import com.torvoro.cutils.NativeECGAnalysis;
import com.torvoro.cutils.NativePulseAnalysis;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeEcgShadows {
    static final int SAMPLE_RATE = 250;
    private static long nextHandle = 1;

    /** One algorithm instance, per handle. */
    static class Analysis {
        double mean;
        boolean started;
        final double[] departures = new double[2 * SAMPLE_RATE];
        long count;
        long lastPeak = -1;
        final List<Double> rr = new ArrayList<>();
        boolean newBeat;
        final List<Double> output = new ArrayList<>();
        int weight = 60;
        int steps;
        float[] xyz = new float[3];

        void push(double x) {
            if (!started) {
                mean = x;
                started = true;
            }
            mean += (x - mean) / 64;
            double departure = Math.abs(x - mean);
            departures[(int) (count % departures.length)] = departure;
            double largest = 0;
            for (double d : departures) largest = Math.max(largest, d);
            if (departure > largest / 2 && count - lastPeak > 0.3 * SAMPLE_RATE && count > SAMPLE_RATE) {
                if (lastPeak >= 0) {
                    rr.add((count - lastPeak) / (double) SAMPLE_RATE);
                    if (rr.size() > 8) rr.remove(0);
                    newBeat = true;
                }
                lastPeak = count;
            }
            output.add(x - mean);
            count++;
        }

        int heartRate() {
            double[] sorted = rr.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            return (int) Math.round(60 / sorted[sorted.length / 2]);
        }

        float pnn50() {
            int over = 0;
            for (int i = 1; i < rr.size(); i++) if (Math.abs(rr.get(i) - rr.get(i - 1)) > 0.05) over++;
            return 100f * over / (rr.size() - 1);
        }
    }

    static final Map<Long, Analysis> analyses = new HashMap<>();

    static synchronized Analysis of(long id) {
        return analyses.computeIfAbsent(id, k -> new Analysis());
    }

    static synchronized long newHandle() {
        long id = nextHandle++;
        analyses.put(id, new Analysis());
        return id;
    }

    /** Subtracts the centred moving average of the given window; the length stays. */
    static double[] subtractMovingAverage(double[] original, int window) {
        double[] filtered = new double[original.length];
        for (int i = 0; i < original.length; i++) {
            int from = Math.max(0, i - window / 2), to = Math.min(original.length, i + window / 2 + 1);
            double sum = 0;
            for (int j = from; j < to; j++) sum += original[j];
            filtered[i] = original[i] - sum / (to - from);
        }
        return filtered;
    }

    @Implements(FunctionNative.class)
    public static class FunctionNativeShadow {
        @Implementation
        public static long init(char version) {
            return newHandle();
        }

        @Implementation
        public static int deInit(long id) {
            synchronized (NativeEcgShadows.class) {
                analyses.remove(id);
            }
            return 0;
        }

        @Implementation
        public static int setGender(long id, char gender) {
            return 0;
        }

        @Implementation
        public static int setAge(long id, short age) {
            return 0;
        }

        @Implementation
        public static int setHeight(long id, short height) {
            return 0;
        }

        @Implementation
        public static int setWeight(long id, short weight) {
            of(id).weight = weight;
            return 0;
        }

        @Implementation
        public static int setInitXYZ(long id, float x, float y, float z) {
            of(id).xyz = new float[]{x, y, z};
            return 0;
        }

        @Implementation
        public static int pushECGData(long id, long timeStampInMs, float data) {
            Analysis analysis = of(id);
            synchronized (analysis) {
                analysis.push(data);
            }
            return 0;
        }

        @Implementation
        public static int analyseECGRTHRDone(long id) {
            Analysis analysis = of(id);
            synchronized (analysis) {
                return analysis.newBeat && analysis.rr.size() >= 2 ? 1 : 0;
            }
        }

        @Implementation
        public static int getHeartRateRealtime(long id) {
            Analysis analysis = of(id);
            synchronized (analysis) {
                analysis.newBeat = false;
                return analysis.rr.isEmpty() ? -1 : analysis.heartRate();
            }
        }

        @Implementation
        public static int analyseECGPNN50Done(long id) {
            Analysis analysis = of(id);
            synchronized (analysis) {
                return analysis.rr.size() >= 3 ? 1 : 0;
            }
        }

        @Implementation
        public static float getPnn50(long id) {
            Analysis analysis = of(id);
            synchronized (analysis) {
                return analysis.rr.size() < 2 ? 0 : analysis.pnn50();
            }
        }

        @Implementation
        public static double[] getAlgoOutputECG(long id) {
            Analysis analysis = of(id);
            synchronized (analysis) {
                double[] out = analysis.output.stream().mapToDouble(Double::doubleValue).toArray();
                analysis.output.clear();
                return out;
            }
        }

        @Implementation
        public static int pushDeltaSteps(long id, long timeStampInMs, int rawStep, int steps) {
            of(id).steps = steps;
            return 0;
        }

        @Implementation
        public static int resetCalories(long id) {
            of(id).steps = 0;
            return 0;
        }

        /** About 0.57 kcal per 1000 steps and kilogram. */
        @Implementation
        public static int getCalories(long id) {
            Analysis analysis = of(id);
            return Math.round(analysis.steps * analysis.weight * 0.00057f);
        }

        /** 1 upright, with gravity along y; 25 lying down (BleConnectionService counts 23 to 27 as lying). */
        @Implementation
        public static int getPosture(long id) {
            float[] xyz = of(id).xyz;
            return Math.abs(xyz[1]) >= Math.abs(xyz[0]) && Math.abs(xyz[1]) >= Math.abs(xyz[2]) ? 1 : 25;
        }
    }

    @Implements(NativePulseAnalysis.class)
    public static class NativePulseAnalysisShadow {
        @Implementation
        public static long init(int sampleRate, int initHr, int windowSec) {
            return newHandle();
        }

        @Implementation
        public static void deinit(long id) {
            FunctionNativeShadow.deInit(id);
        }
    }

    @Implements(NativeECGAnalysis.class)
    public static class NativeECGAnalysisShadow {
        @Implementation
        public static double[] filterBaseline(double[] original) {
            return subtractMovingAverage(original, SAMPLE_RATE);
        }

        @Implementation
        public static double[] filterBaselineStrict(double[] original) {
            return subtractMovingAverage(original, SAMPLE_RATE / 2);
        }

        @Implementation
        public static double[] filterBaselineCFDA(double[] original) {
            return subtractMovingAverage(original, 2 * SAMPLE_RATE);
        }

        /**
         * Lost samples between two frames, as BleConnectionService.getLostCount counts them: the frames missing
         * between the sequence numbers, for kind 2 (device type 3) corrected for wrap-around by the time between
         * them (288 ms a frame) and 128 samples a frame, otherwise 4 samples a frame.
         */
        @Implementation
        public static int getLostCount(int frame, int previousFrame, long millis, int kind) {
            int lost = frame - previousFrame - 1;
            if (kind == 2) {
                int expected = (int) (millis / 288);
                while (Math.abs(lost - expected) > 128) {
                    if (lost - 256 > expected) {
                        lost -= 256;
                        break;
                    }
                    lost += 256;
                }
                return lost * 128;
            }
            return lost * 4;
        }
    }
}
