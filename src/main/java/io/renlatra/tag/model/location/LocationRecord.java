package io.renlatra.tag.model.location;

/**
 * A recorded location. LeService declares a list of them (locationRecords) that nothing fills yet.
 */
public class LocationRecord {
}
