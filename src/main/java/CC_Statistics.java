/*
 * Holds a list of samples as doubles and computes order statistics and moments over it. Each
 * constructor copies its input once. The list is sorted lazily and in place the first time min,
 * max or percentile needs it, and the sorted flag keeps later calls from sorting again. Moment
 * methods read the list in any order, so sorting does not change them. Empty input yields NaN from
 * every statistic, and the central moments need at least two samples.
 */
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;

public class CC_Statistics
{
	private ArrayList<Double> samples = new ArrayList<Double>();
	/**
	 * True once samples is in ascending order; no method adds samples after construction, so it
	 * never needs resetting.
	 */
	private boolean sorted;
	
	public CC_Statistics()
	{
		sorted = false;
	}

	public CC_Statistics(float[] y)
	{
		for (float q : y) samples.add(new Double(q));
		sorted = false;
	}
	
	public CC_Statistics(double[] y)
	{
		for (double q : y) samples.add(new Double(q));
		sorted = false;
	}
	
	public CC_Statistics(Collection<? extends Number> y)
	{
		// note: "Collection<Float>" and "Collection<Double>" are NOT subtypes of
		//       "Collection<Number>", hence the wildcard
		for (Number q : y)
		{
			samples.add(new Double(q.doubleValue()));
		}
		sorted = false;
	}
	
	public int size() { return samples.size(); }
	
	public double max()
	{
		if (samples.size() < 1) return Double.NaN;
		requireSorted();
		// Double.compareTo sorts NaN after every number, so a sample set containing NaN reports
		// NaN as its max.
		return samples.get(samples.size()-1);
	}
	
	public double min()
	{
		if (samples.size() < 1) return Double.NaN;
		requireSorted();
		return samples.get(0);
	}
	
	public double percentile(double pct) // returns Double.NaN if the computed index lies outside the samples or if samples collection is empty
	{
		if (samples.size() < 1) return Double.NaN;
		requireSorted();
		// The index is truncated, with no interpolation: for 1000 samples, 0.25*999 = 249.75 gives
		// index 249, and the median of 4 samples uses 0.5*3 = 1.5, index 1, the lower middle
		// value. Truncation is toward zero, so a pct slightly below zero still maps to index 0.
		int index = (int)(pct*(samples.size()-1.0));
		if (index < 0) return Double.NaN;
		if (index >= samples.size()) return Double.NaN;
		return samples.get(index);
	}
	
	public double median() { return percentile(0.5); }

	public double moment(int k)
	{
		if (samples.size() < 1) return Double.NaN;
		double sum = 0;
		// Raw moment: the mean of y^k, dividing by n.
		for (double y: samples) sum += Math.pow(y, k);
		return sum / samples.size();
	}
	
	public double mean() { return moment(1); }
	
	public double centralMoment(int k)
	{
		// Divides by n, not n-1; multiply by toSampleStatistic() for the sample form. Skewness and
		// kurtosis here are these central moments themselves, not scaled by powers of the
		// variance.
		if (samples.size() < 2) return Double.NaN;		
		double mean = moment(1);
		double sum = 0;
		for (double y: samples) sum += Math.pow(y-mean,k);
		return sum / samples.size();
	}
	
	public double variance() { return centralMoment(2); }
	
	public double skewness() { return centralMoment(3); }
	
	public double kurtosis() { return centralMoment(4); }
	
	private void requireSorted()
	{
		if (sorted) return;
		Collections.sort(samples);
		sorted = true;
	}

	public double toSampleStatistic()
	{
		double n = samples.size();
		if (n < 2.0) return Double.NaN;
		// Correction factor n/(n-1), e.g. 1000/999 ≈ 1.001001 for the demo's 1000 samples.
		return n/(n-1.0);
	}
	
	/**
	 * Demo: draws 1000 Gaussian samples with mean 1 and sigma 2 and feeds the same values through
	 * all four constructors so their means can be compared. It then prints population and
	 * sample-corrected statistics for the Double list.
	 */
	public static void main(String[] args)
	{
		double mean = 1.0;
		double sigma = 2.0;

		int n = 1000;
		
		double[] samples = new double[n];
		
		Random rgen = new Random();
		for (int i = 0; i < n; i++)
		{
			samples[i] = mean + sigma * rgen.nextGaussian();
		}
		
		float[] f = new float[n];
		for (int i = 0; i < n; i++)
		{
			f[i] = (float)samples[i];
		}
		
		ArrayList<Float> aListF = new ArrayList<Float>();
		for (double q: samples) aListF.add(new Float(q));
		
		ArrayList<Double> aListD = new ArrayList<Double>();
		for (double q: samples) aListD.add(new Double(q));

		CC_Statistics sF = new CC_Statistics(f);
		CC_Statistics sD = new CC_Statistics(samples);
		CC_Statistics sAF = new CC_Statistics(aListF);
		CC_Statistics sAD = new CC_Statistics(aListD);
		
		double meanF = sF.mean();
		double meanD = sD.mean();
		double meanAF = sAF.mean();
		double meanAD = sAD.mean();
		
		System.out.printf("Means are:    %10.4f %10.4f %10.4f %10.4f\n",meanF,meanD,meanAF,meanAD);

		double min = sAD.min();
		double max = sAD.max();
		double mean4 = sAD.mean();
		double pct25 = sAD.percentile(0.25);
		double pct75 = sAD.percentile(0.75);
		double variance = sAD.variance();
		double skewness = sAD.skewness();
		double kurtosis = sAD.kurtosis();

		int MAX_MOMENT = 6;
		double[] moment = new double[MAX_MOMENT];
		double[] centralMoment = new double[MAX_MOMENT];
		for (int i=0; i < MAX_MOMENT; i++)
		{
			moment[i] = sAD.moment(i+1);
			centralMoment[i] = sAD.centralMoment(i+1);
		}

		double sampleStatistic = sAD.toSampleStatistic();
		
		System.out.printf("Min         = %10.4f\n",min);
		System.out.printf("Max         = %10.4f\n",max);
		System.out.printf("Mean        = %10.4f\n",mean4);
		System.out.printf("Pct25       = %10.4f\n",pct25);
		System.out.printf("Pct75       = %10.4f\n",pct75);
		System.out.printf("Variances   = %10.4f %10.4f\n", variance, variance*sampleStatistic);
		System.out.printf("StdDevs     = %10.4f %10.4f\n", Math.sqrt(variance), Math.sqrt(variance*sampleStatistic));
		System.out.printf("Skewnesses  = %10.4f %10.4f\n", skewness, skewness*sampleStatistic);
		System.out.printf("Kurtosises  = %10.4f %10.4f\n", kurtosis, kurtosis*sampleStatistic);
		for (int i=0; i < MAX_MOMENT; i++)
		{
			System.out.printf("Moments[%2d] = %10.4f %10.4f %10.4f %10.4f\n",1+i,moment[i],moment[i]*sampleStatistic,centralMoment[i],centralMoment[i]*sampleStatistic);
		}

	}
	
}
