/*
 * Wraps one object fixed at construction; the no-argument constructor holds null.
 */
package unnamed;

public class ObjectHolder {

	private Object value;

	public ObjectHolder(Object value) {
		this.value = value;
	}

	public final Object getValue() {
		return value;
	}

	public ObjectHolder() {}
}
