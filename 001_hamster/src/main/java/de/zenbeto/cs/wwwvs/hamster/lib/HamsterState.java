package de.zenbeto.cs.wwwvs.hamster.lib;

/**
 * How a hamster is doing, as filled in by {@link HamsterLib#howsdoing}.
 */
public class HamsterState {
	int treatsLeft;
	int rounds;
	int cost;

	public int getTreatsLeft() {
		return treatsLeft;
	}

	public int getRounds() {
		return rounds;
	}

	public int getCost() {
		return cost;
	}
}
