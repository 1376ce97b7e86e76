// Stand-in for the Places SDK's LocationBias (com.google.android.libraries.places.api.model): where
// results should preferably lie.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
