/*
 * An empty class with no fields or methods.
 */
package prilavel.com;

public final class FontSizeScreen {
}
