/*
 * Constructs one SDK Text object with arguments 100 and 1 when the class is initialized, and keeps
 * no reference to it.
 */
package unnamed;

public final class SdkBootstrap
{

	static
	{
		new com.ea.sdk.Text(100, 1);
	}
}
