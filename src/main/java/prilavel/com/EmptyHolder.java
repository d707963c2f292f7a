/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package prilavel.com;

public final class EmptyHolder {}
