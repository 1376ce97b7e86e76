// Stand-in for the Places SDK's TypeFilter (com.google.android.libraries.places.api.model). The places
// that the stand-in knows are all establishments.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ESTABLISHMENT
}
