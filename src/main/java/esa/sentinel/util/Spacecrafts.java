/*
 * Constant spacecraft definitions, each built from a number and two name strings, plus two lists
 * covering only the seven Sentinel satellites. copernicus and edrs are defined but left out of
 * both lists.
 */
package esa.sentinel.util;

import esa.sentinel.ui.models.SpacecraftDefinition;

import java.util.Arrays;
import java.util.List;

public class Spacecrafts {

    public static final SpacecraftDefinition sentinel1A = new SpacecraftDefinition(0, "S-1A", "SENTINEL-1A");
    public static final SpacecraftDefinition sentinel1B = new SpacecraftDefinition(1, "S-1B", "SENTINEL-1B");
    public static final SpacecraftDefinition sentinel2A = new SpacecraftDefinition(2, "S-2A", "SENTINEL-2A");
    public static final SpacecraftDefinition sentinel2B = new SpacecraftDefinition(3, "S-2B", "SENTINEL-2B");
    public static final SpacecraftDefinition sentinel3A = new SpacecraftDefinition(4, "S-3A", "SENTINEL-3A");
    /**
     * The numbers do not follow declaration order: 3B has 6 and 5P has 5.
     */
    public static final SpacecraftDefinition sentinel3B = new SpacecraftDefinition(6, "S-3B", "SENTINEL-3B");
    public static final SpacecraftDefinition sentinel5P = new SpacecraftDefinition(5, "S-5P", "SENTINEL-5P");
    public static final SpacecraftDefinition copernicus = new SpacecraftDefinition(7, "CP", "COPERNICUS");
    public static final SpacecraftDefinition edrs = new SpacecraftDefinition(8, "EDRS", "EDRS");

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing elements throws; its order
     * matches missionNames index for index.
     */
    public static final List<SpacecraftDefinition> missions = Arrays.asList(sentinel1A, sentinel1B,
        sentinel2A, sentinel2B, sentinel3A, sentinel3B, sentinel5P);

    public static final List<String> missionNames = Arrays.asList(sentinel1A.nameLong, sentinel1B.nameLong,
    sentinel2A.nameLong, sentinel2B.nameLong, sentinel3A.nameLong, sentinel3B.nameLong, sentinel5P.nameLong);
}
