package com.ge.med.jnu.statistics;

import com.ge.med.jnu.geom.JnPoint2D;

/**
 * A histogram of pixel values: histogram[i] counts the values in bucket i, the buckets being
 * bucketSize wide from startX up to endX. maximumPt is (index, count) of the fullest bucket.
 */
public class JnHistogram {

	public int[] histogram;
	public double bucketSize;
	public double startX;
	public double endX;
	public JnPoint2D maximumPt = new JnPoint2D.Double();

	/**
	 * Only the count array is sized here; bucketSize, startX and endX stay 0 until a caller sets
	 * them.
	 */
	public JnHistogram(int numBuckets) {
		histogram = new int[numBuckets];
	}
}
