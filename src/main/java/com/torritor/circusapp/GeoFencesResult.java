/*
 * Holds a list of GeoFence objects and returns that same list from its getter.
 */
package com.torritor.circusapp;

import java.util.List;

public class GeoFencesResult {

    private List<GeoFence> _geoFences;

    public GeoFencesResult(List<GeoFence> geoFences){
        this._geoFences = geoFences;
    }

    public List<GeoFence> getGeoFences() {
        return _geoFences;
    }
}
