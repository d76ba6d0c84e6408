package annotation;

/** Marker on dpcsupport methods that are entry points run on the provisioning handler thread. */
public @interface EntryPointForCompat {
}
