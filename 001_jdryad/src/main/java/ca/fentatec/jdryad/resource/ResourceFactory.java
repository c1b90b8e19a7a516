package ca.fentatec.jdryad.resource;

public interface ResourceFactory<T> {
	/**
	 * Returns null when the resource cannot be loaded.
	 */
	public T loadResource(String _resourceName);
	public T loadResource(T _default, String _resourceName);
}
