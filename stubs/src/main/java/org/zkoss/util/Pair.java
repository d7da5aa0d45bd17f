/* Stand-in for the host framework's Pair: a plain replacement written from its callers. */
package org.zkoss.util;

import java.io.Serializable;
import java.util.Objects;

/** Two values; equal when both values are equal. */
public class Pair<X, Y> implements Serializable {
	public X x;
	public Y y;

	public Pair(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public X getX() {
		return x;
	}

	public Y getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(x, p.x) && Objects.equals(y, p.y);
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y);
	}
}
