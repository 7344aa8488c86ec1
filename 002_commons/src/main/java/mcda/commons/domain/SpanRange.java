package mcda.commons.domain;

/**
 * A range of frames, from the start frame (inclusive) to the end frame (exclusive).
 */
public class SpanRange {
	private final int start;
	private final int end;

	public SpanRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SpanRange && ((SpanRange) obj).start == start && ((SpanRange) obj).end == end;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal ranges hash alike; [2, 5) gives 67.
		return 31 * start + end;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + ")";
	}
}
