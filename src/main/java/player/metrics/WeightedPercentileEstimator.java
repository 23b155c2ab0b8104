package player.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Computes weighted percentile over a set of samples.
 *
 * This implementation uses a sliding window over the latest samples, configured by the
 * maximum weight. The value that splits the sliding window at the given percentile of
 * weight is returned.
 *
 * The Nearest Rank percentile calculation method is used.
 */
public class WeightedPercentileEstimator {

    /**
     * A stored sample.
     */
    private static class Sample {
        public int index;
        public int weight;
        public float value;
    }

    private final int maxWeight;

    private final Sample[] pool;
    private final ArrayList<Sample> samples;

    private int poolSize;
    private int nextIndex;
    private int totalWeight;

    /**
     * -1 means no known order, 0 means sorted by value and 1 means sorted by index. The sort
     * helpers skip sorting when the list is already in the requested order.
     */
    private int sortState;

    public WeightedPercentileEstimator(int maxWeight) {
        this.maxWeight = maxWeight;
        pool = new Sample[5];
        samples = new ArrayList<>();
        sortState = -1;
    }

    private void sortByIndex() {
        if (sortState != 1) {
            Collections.sort(samples, WeightedPercentileEstimator::compareByIndex);
            sortState = 1;
        }
    }

    private void sortByValue() {
        if (sortState != 0) {
            Collections.sort(samples, WeightedPercentileEstimator::compareByValue);
            sortState = 0;
        }
    }

    private static int compareByIndex(Sample a, Sample b) {
        // Orders samples by insertion, oldest first.
        return a.index - b.index;
    }

    private static int compareByValue(Sample a, Sample b) {
        return Float.compare(a.value, b.value);
    }

    /**
     * Adds a sample.
     *
     * @param weight The weight of the sample.
     * @param value The value of the sample.
     */
    public void addSample(int weight, float value) {
        // Eviction below always takes element 0 as the oldest sample, so the list must be in
        // insertion order before appending.
        sortByIndex();

        // Reuses one of up to five evicted Sample objects before allocating a new one.
        Sample newSample = poolSize > 0 ? pool[--poolSize] : new Sample();
        newSample.index = nextIndex++;
        newSample.weight = weight;
        newSample.value = value;
        samples.add(newSample);
        totalWeight += weight;

        // Remove samples if needed.
        while (totalWeight > maxWeight) {
            int excessWeight = totalWeight - maxWeight;
            Sample headSample = samples.get(0);
            // A head that fits inside the excess is dropped whole. Otherwise it is trimmed so the
            // window totals exactly maxWeight. Example: maxWeight 10, weights 4 and 5, then add 3:
            // the total is 12 and the excess is 2, so the head drops to 2 and the total is 10.
            if (headSample.weight <= excessWeight) {
                // Remove the head sample.
                totalWeight -= headSample.weight;
                samples.remove(0);
                if (poolSize < pool.length) {
                    pool[poolSize++] = headSample;
                }
            } else {
                // Decrease the weight of the head sample.
                headSample.weight -= excessWeight;
                totalWeight -= excessWeight;
            }
        }
    }

    /**
     * Computes a percentile value over the current samples.
     *
     * @param percentile The requested percentile.
     * @return The value at the given percentile, or {@link Float#NaN} if there are no samples.
     */
    public float getPercentile(float percentile) {
        sortByValue();

        // Nearest rank picks the first sample, in value order, whose running weight reaches this
        // target. Example: weights 2, 3, 5 in ascending value at percentile 0.5 give a target of
        // 5, reached at the second sample.
        float targetWeight = percentile * totalWeight;
        int accumulatedWeight = 0;
        for (int i = 0; i < samples.size(); i++) {
            Sample currentSample = samples.get(i);
            accumulatedWeight += currentSample.weight;
            if (accumulatedWeight >= targetWeight) {
                return currentSample.value;
            }
        }
        // This is reached with no samples, or when the target exceeds the total weight (percentile
        // above 1). In the second case the largest value is returned.
        return samples.isEmpty() ? Float.NaN : samples.get(samples.size() - 1).value;
    }

    public void reset() {
        samples.clear();
        sortState = -1;
        nextIndex = 0;
        totalWeight = 0;
    }
}
