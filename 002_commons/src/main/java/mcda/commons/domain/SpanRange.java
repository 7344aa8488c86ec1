package mcda.commons.domain;

/**
 * A range of frames, from the start frame (inclusive) to the end frame (exclusive).
 */
public class SpanRange {
	private final int start;
	private final int end;

	/**
	 * @param start the first frame of the range
	 * @param end the frame after the last one of the range
	 */
	public SpanRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * @return the first frame of the range
	 */
	public int getStart() {
		return start;
	}

	/**
	 * @return the frame after the last one of the range
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * @return the number of frames of the range
	 */
	public int getLength() {
		return end - start;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SpanRange && ((SpanRange) obj).start == start && ((SpanRange) obj).end == end;
	}

	@Override
	public int hashCode() {
		return 31 * start + end;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + ")";
	}
}
