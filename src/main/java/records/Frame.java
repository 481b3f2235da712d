package records;

/**
 * Common base of the classes that stand in for records.
 */
public abstract class Frame {
}
