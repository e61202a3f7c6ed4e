/*
 * Keeps the weights and running scores for choosing an index. DataSourceManager builds one per
 * config set and calls getNextIndex for each read.
 */
package kd.bos.db.datasource;

import java.util.Arrays;

/**
 * 平滑加权轮询: 每次各项加上其权重, 取当前值最大者并减去总权重。
 * 如权重 {5,1,1} 依次给出 0,0,1,0,2,0,0。
 */
public class SmoothWeightedBalancing {

	private final int[] weights;
	private final int[] current;
	private final int total;

	public SmoothWeightedBalancing(int... weights) {
		// Cloned, so later changes to the caller's array do not alter the balance.
		this.weights = weights.clone();
		this.current = new int[weights.length];
		int sum = 0;
		for (int w : weights) {
			sum += w;
		}
		this.total = sum;
	}

	public synchronized int getNextIndex() {
		int best = -1;
		for (int i = 0; i < weights.length; i++) {
			current[i] += weights[i];
			// Strict > gives ties to the lower index. An empty weights array leaves best at -1,
			// and the update below then throws.
			if (best == -1 || current[i] > current[best]) {
				best = i;
			}
		}
		current[best] -= total;
		return best;
	}

	@Override
	public String toString() {
		return "weights=" + Arrays.toString(weights);
	}
}
