package annotation;

/** Marker on members kept reachable for tests and compatibility (dpcsupport). */
public @interface KeepForCompat {
}
