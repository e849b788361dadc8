/*
 * Maps transit-mode strings to Android image resource IDs in five styles: circular badges, stop
 * pole markers, transparent circles, transparent squares and vehicle markers. Each style has its
 * own map in the companion object. The map is filled the first time its lookup function runs,
 * detected by the map still being empty, and is then reused by every later call. Keys are either
 * generic modes such as "bus" or dotted regional keys such as "gb.london.dlr", and they must match
 * exactly. The four badge lookups also take an optional fallbackMode that can override the primary
 * match, and every lookup returns its style's bus resource when nothing matches, so callers always
 * receive a usable ID.
 */
package com.soldeza.totaltransit.ui

import com.soldeza.totaltransit.R

/**
 * Has no instance state; all lookups live in the companion object and are called as
 * TransitIcon.circular(...) and so on, sharing one set of cached maps across callers.
 */
class TransitIcon {
    companion object {
        /**
         * Cache for pole(): mode key to marker resource ID. It starts empty, and that emptiness is
         * the only signal that pole() has not yet populated it.
         */
        private var poleResources = mutableMapOf<String, Int>()
        /**
         * Cache for circular(), filled on its first call; its keys mirror the pole table apart
         * from the bus indicator and direction keys.
         */
        private var circleResources = mutableMapOf<String, Int>()
        /**
         * Cache for transparentCircular(); it holds far fewer keys than the circle and pole
         * tables.
         */
        private var transparentCircleResources = mutableMapOf<String, Int>()
        /**
         * Cache for transparentSquare(); unlike the other caches, its values are R.drawable IDs
         * rather than R.mipmap IDs.
         */
        private var transparentSquareResources = mutableMapOf<String, Int>()
        /**
         * Cache for vehicle(), keyed by a mode optionally followed by a "-approximate" or "-live"
         * suffix.
         */
        private var vehicleResources = mutableMapOf<String, Int>()

        // A known fallbackMode takes precedence over transitMode; unknown modes give the bus icon.
        fun circular(transitMode: String, fallbackMode: String? = null): Int {
            // Emptiness stands in for an initialised flag. No code in this class removes entries,
            // so after the first call the map stays full and this block is skipped from then on.
            if (circleResources.isEmpty()) {
                // Generic mode keys. These are the only keys that every one of the five tables
                // shares, so they are the values that resolve in every style.
                circleResources.put("bus",        R.mipmap.transiticon_bus)
                circleResources.put("train",      R.mipmap.transiticon_train)
                circleResources.put("subway",     R.mipmap.transiticon_subway)
                circleResources.put("tram",       R.mipmap.transiticon_tram)
                circleResources.put("streetcar",  R.mipmap.transiticon_streetcar)
                circleResources.put("coach",      R.mipmap.transiticon_coach)
                circleResources.put("gondola",    R.mipmap.transiticon_gondola)
                circleResources.put("ferry",      R.mipmap.transiticon_ferry)
                circleResources.put("funicular",  R.mipmap.transiticon_funicular)

                // Regional keys follow a country.city.system pattern and are matched as whole
                // strings, so "gb.london.underground" and "gb.london.tube" are unrelated keys.
                circleResources.put("gb.national-rail",            R.mipmap.transiticon_gb_nationalrail)
                circleResources.put("gb.london.underground",       R.mipmap.transiticon_gb_londonunderground)
                circleResources.put("gb.london.dlr",               R.mipmap.transiticon_gb_londondlr)
                circleResources.put("gb.london.tram",              R.mipmap.transiticon_gb_londontram)
                circleResources.put("gb.glasgow.subway",           R.mipmap.transiticon_gb_sptsubway)
                circleResources.put("gb.edinburgh.tram",           R.mipmap.transiticon_gb_edinburghtram)
                circleResources.put("gb.newcastle.tynewearmetro",  R.mipmap.transiticon_gb_tynewearmetro)
                circleResources.put("gb.blackpool.tram",           R.mipmap.transiticon_gb_blackpooltram)
                circleResources.put("gb.manchester.metrolink",     R.mipmap.transiticon_gb_manchestermetrolink)
                circleResources.put("gb.sheffield.supertram",      R.mipmap.transiticon_gb_sheffieldtram)
                circleResources.put("gb.birmingham.midlandmetro",  R.mipmap.transiticon_gb_midlandmetro)
                circleResources.put("gb.nottingham.tram",          R.mipmap.transiticon_gb_nottinghamtram)

                // The resource name prefix does not have to match the key prefix: these "ca." keys
                // point at resources named with "us_", and lookup depends only on the key string.
                circleResources.put("ca.vancouver.skytrain",       R.mipmap.transiticon_us_vancouvertrain)
                circleResources.put("us.seattle.streetcar",        R.mipmap.transiticon_us_seattlestreetcar)
                circleResources.put("us.sf.bart",                  R.mipmap.transiticon_us_sfbart)
                circleResources.put("us.sf.muni",                  R.mipmap.transiticon_us_sfmuni)
                circleResources.put("us.la.metro",                 R.mipmap.transiticon_us_lametro)
                circleResources.put("ca.toronto.subway",           R.mipmap.transiticon_us_torontosubway)
                circleResources.put("us.boston.t",                 R.mipmap.transiticon_us_bostonsubway)
                circleResources.put("us.philadelphia.subway",      R.mipmap.transiticon_us_philadelphiasubway)
                circleResources.put("us.philadelphia.streetcar",   R.mipmap.transiticon_us_philadelphiatram)
                circleResources.put("us.baltimore.metro",          R.mipmap.transiticon_us_baltimoremetro)
                circleResources.put("us.dc.metro",                 R.mipmap.transiticon_us_dcmetro)
                circleResources.put("us.miami.metrorail",          R.mipmap.transiticon_us_miamimetrorail)
                circleResources.put("us.miami.metromover",         R.mipmap.transiticon_us_miamimetromover)
                circleResources.put("us.denver.lightrail",         R.mipmap.transiticon_us_denverlightrail)
                circleResources.put("us.pittsburgh.t",             R.mipmap.transiticon_us_pittsburght)

                // Montreal is the one Canadian key here whose resource carries a "ca_" prefix.
                circleResources.put("ca.montreal.metro",           R.mipmap.transiticon_ca_montrealmetro)

                // The "au." keys resolve to resources named with "pacific_".
                circleResources.put("au.sydney.train",             R.mipmap.transiticon_pacific_sydneytrain)
                circleResources.put("au.sydney.lightrail",         R.mipmap.transiticon_pacific_sydneylightrail)
                circleResources.put("au.sydney.metro",             R.mipmap.transiticon_pacific_sydneymetro)
                circleResources.put("au.melbourne.metro",          R.mipmap.transiticon_pacific_melbournemetro)
                circleResources.put("au.melbourne.lightrail",      R.mipmap.transiticon_pacific_melbournelightrail)
            }
            // Default result, kept when neither transitMode nor fallbackMode is a key in the
            // table.
            var resource: Int = R.mipmap.transiticon_bus
            // containsKey guards the lookup, and every stored value is a non-null Int, so the !!
            // on the next line cannot throw.
            if (circleResources.containsKey(transitMode)) {
                resource = circleResources[transitMode]!!
            }
            // This check runs after the primary match and overwrites it. For example,
            // circular("bus", "gb.london.underground") returns the Underground badge, while
            // circular("gb.london.underground", "nope") keeps the Underground badge because the
            // missing fallback changes nothing.
            if (fallbackMode != null && circleResources.containsKey(fallbackMode)) {
                resource = circleResources[fallbackMode]!!
            }
            return resource
        }

        /**
         * Same three-step lookup as circular(): bus default, then the transitMode match, then a
         * fallbackMode match that overrides it. Results are marker images for stops.
         */
        fun pole(transitMode: String, fallbackMode: String? = null): Int {
            if (poleResources.isEmpty()) {
                poleResources.put("bus",            R.mipmap.marker_transitstop_bus)
                // Key for a bus stop marker variant that only pole() offers; none of the other
                // tables contains it.
                poleResources.put("bus-indicator",  R.mipmap.marker_transitstop_bus_identifier)
                // The eight compass-direction bus keys use underscores ("bus_dir_ne"), unlike the
                // hyphenated "bus-indicator", so callers must build them with that exact form.
                poleResources.put("bus_dir_n",  R.mipmap.marker_transitstop_bus_direction_n)
                poleResources.put("bus_dir_ne", R.mipmap.marker_transitstop_bus_direction_ne)
                poleResources.put("bus_dir_e",  R.mipmap.marker_transitstop_bus_direction_e)
                poleResources.put("bus_dir_se", R.mipmap.marker_transitstop_bus_direction_se)
                poleResources.put("bus_dir_s",  R.mipmap.marker_transitstop_bus_direction_s)
                poleResources.put("bus_dir_sw", R.mipmap.marker_transitstop_bus_direction_sw)
                poleResources.put("bus_dir_w",  R.mipmap.marker_transitstop_bus_direction_w)
                poleResources.put("bus_dir_nw", R.mipmap.marker_transitstop_bus_direction_nw)
                poleResources.put("train",          R.mipmap.marker_transitstop_train)
                poleResources.put("subway",         R.mipmap.marker_transitstop_subway)
                poleResources.put("tram",           R.mipmap.marker_transitstop_tram)
                poleResources.put("streetcar",      R.mipmap.marker_transitstop_streetcar)
                poleResources.put("coach",          R.mipmap.marker_transitstop_coach)
                poleResources.put("gondola",        R.mipmap.marker_transitstop_gondola)
                poleResources.put("ferry",          R.mipmap.marker_transitstop_ferry)
                poleResources.put("funicular",      R.mipmap.marker_transitstop_funicular)

                // The regional set matches the circular() table key for key, so any regional key
                // that resolves to a badge also resolves to a pole marker.
                poleResources.put("gb.national-rail",             R.mipmap.marker_transitstop_gb_nationalrail)
                poleResources.put("gb.london.underground",        R.mipmap.marker_transitstop_gb_londonunderground)
                poleResources.put("gb.london.dlr",                R.mipmap.marker_transitstop_gb_londondlr)
                poleResources.put("gb.london.tram",               R.mipmap.marker_transitstop_gb_londontram)
                poleResources.put("gb.glasgow.subway",            R.mipmap.marker_transitstop_gb_sptsubway)
                poleResources.put("gb.edinburgh.tram",            R.mipmap.marker_transitstop_gb_edinburghtram)
                poleResources.put("gb.newcastle.tynewearmetro",   R.mipmap.marker_transitstop_gb_tynewearmetro)
                poleResources.put("gb.blackpool.tram",            R.mipmap.marker_transitstop_gb_blackpooltram)
                poleResources.put("gb.manchester.metrolink",      R.mipmap.marker_transitstop_gb_manchestermetrolink)
                poleResources.put("gb.sheffield.supertram",       R.mipmap.marker_transitstop_gb_sheffieldtram)
                poleResources.put("gb.birmingham.midlandmetro",   R.mipmap.marker_transitstop_gb_midlandmetro)
                poleResources.put("gb.nottingham.tram",           R.mipmap.marker_transitstop_gb_nottinghamtram)

                poleResources.put("ca.vancouver.skytrain",        R.mipmap.marker_transitstop_us_vancouvertrain)
                poleResources.put("us.seattle.streetcar",         R.mipmap.marker_transitstop_us_seattlestreetcar)
                poleResources.put("us.sf.bart",                   R.mipmap.marker_transitstop_us_sfbart)
                poleResources.put("us.sf.muni",                   R.mipmap.marker_transitstop_us_sfmuni)
                poleResources.put("us.la.metro",                  R.mipmap.marker_transitstop_us_lametro)
                poleResources.put("ca.toronto.subway",            R.mipmap.marker_transitstop_us_torontosubway)
                poleResources.put("us.boston.t",                  R.mipmap.marker_transitstop_us_bostonsubway)
                poleResources.put("us.philadelphia.subway",       R.mipmap.marker_transitstop_us_philadelphiasubway)
                poleResources.put("us.philadelphia.streetcar",    R.mipmap.marker_transitstop_us_philadelphiatram)
                poleResources.put("us.baltimore.metro",           R.mipmap.marker_transitstop_us_baltimoremetro)
                poleResources.put("us.dc.metro",                  R.mipmap.marker_transitstop_us_dcmetro)
                poleResources.put("us.miami.metrorail",           R.mipmap.marker_transitstop_us_miamimetrorail)
                poleResources.put("us.miami.metromover",          R.mipmap.marker_transitstop_us_miamimetromover)
                poleResources.put("us.denver.lightrail",          R.mipmap.marker_transitstop_us_denverlightrail)
                poleResources.put("us.pittsburgh.t",              R.mipmap.marker_transitstop_us_pittsburght)

                poleResources.put("ca.montreal.metro",            R.mipmap.marker_transitstop_ca_montrealmetro)

                poleResources.put("au.sydney.train",              R.mipmap.marker_transitstop_pacific_sydneytrain)
                poleResources.put("au.sydney.lightrail",          R.mipmap.marker_transitstop_pacific_sydneylightrail)
                poleResources.put("au.sydney.metro",              R.mipmap.marker_transitstop_pacific_sydneymetro)
                poleResources.put("au.melbourne.metro",           R.mipmap.marker_transitstop_pacific_melbournemetro)
                poleResources.put("au.melbourne.lightrail",       R.mipmap.marker_transitstop_pacific_melbournelightrail)
            }
            // Unknown modes fall back to the plain bus stop marker, not to the indicator or to a
            // direction variant.
            var resource: Int = R.mipmap.marker_transitstop_bus
            if (poleResources.containsKey(transitMode)) {
                resource = poleResources[transitMode]!!
            }
            // A recognised fallbackMode wins here as well. For example, pole("bus_dir_n", "tram")
            // returns the tram marker, and the direction key is discarded.
            if (fallbackMode != null && poleResources.containsKey(fallbackMode)) {
                resource = poleResources[fallbackMode]!!
            }
            return resource
        }

        /**
         * Uses the same override order, but against a small table. Any regional key such as
         * "us.sf.bart" misses and yields the bus line icon unless a generic fallbackMode like
         * "subway" is passed.
         */
        fun transparentCircular(transitMode: String, fallbackMode: String? = null): Int {
            if (transparentCircleResources.isEmpty()) {
                transparentCircleResources.put("bus",         R.mipmap.lineicon_bus)
                transparentCircleResources.put("train",       R.mipmap.lineicon_train)
                transparentCircleResources.put("subway",      R.mipmap.lineicon_subway)
                transparentCircleResources.put("tram",        R.mipmap.lineicon_tram)
                transparentCircleResources.put("streetcar",   R.mipmap.lineicon_streetcar)
                transparentCircleResources.put("coach",       R.mipmap.lineicon_coach)
                transparentCircleResources.put("gondola",     R.mipmap.lineicon_gondola)
                transparentCircleResources.put("ferry",       R.mipmap.lineicon_ferry)
                transparentCircleResources.put("funicular",   R.mipmap.lineicon_funicular)

                // The only non-generic key in this table; the regional system keys used by
                // circular() and pole() are absent.
                transparentCircleResources.put("gb.tfl-roundel",            R.mipmap.lineicon_tfl)
            }
            // Starting value, returned unchanged when neither argument is a key here.
            var resource: Int = R.mipmap.lineicon_bus
            if (transparentCircleResources.containsKey(transitMode)) {
                resource = transparentCircleResources[transitMode]!!
            }
            if (fallbackMode != null && transparentCircleResources.containsKey(fallbackMode)) {
                resource = transparentCircleResources[fallbackMode]!!
            }
            return resource
        }

        /**
         * Returns R.drawable IDs. Callers that expect a mipmap ID from the other lookups get a
         * different resource type from this one.
         */
        fun transparentSquare(transitMode: String, fallbackMode: String? = null): Int {
            if (transparentSquareResources.isEmpty()) {
                transparentSquareResources.put("bus",         R.drawable.squareicon_bus)
                transparentSquareResources.put("train",       R.drawable.squareicon_train)
                transparentSquareResources.put("subway",      R.drawable.squareicon_subway)
                transparentSquareResources.put("tram",        R.drawable.squareicon_tram)
                transparentSquareResources.put("streetcar",   R.drawable.squareicon_streetcar)
                transparentSquareResources.put("coach",       R.drawable.squareicon_coach)
                transparentSquareResources.put("gondola",     R.drawable.squareicon_gondola)
                transparentSquareResources.put("ferry",       R.drawable.squareicon_ferry)
                transparentSquareResources.put("funicular",   R.drawable.squareicon_funicular)

                // Only two regional keys exist here. "gb.national-rail" resolves in this table but
                // not in transparentCircular(), and "gb.tfl-roundel" resolves in both.
                transparentSquareResources.put("gb.national-rail",          R.drawable.squareicon_gb_nationalrail)
                transparentSquareResources.put("gb.tfl-roundel",            R.drawable.squareicon_gb_tfl)
            }
            // Same selection as the other badge lookups, written as an if-expression: the match
            // for transitMode, or the square bus icon when there is none.
            var resource: Int = if (transparentSquareResources.containsKey(transitMode)) {
                transparentSquareResources[transitMode]!!
            } else {
                R.drawable.squareicon_bus
            }
            // A fallbackMode present in the table replaces the primary result. For example,
            // transparentSquare("gb.tfl-roundel", "ferry") returns the ferry square, not the
            // roundel.
            if (fallbackMode != null && transparentSquareResources.containsKey(fallbackMode)) {
                resource = transparentSquareResources[fallbackMode]!!
            }
            return resource
        }

        /**
         * Takes no fallbackMode. The caller composes the full key, so vehicle("tram-live") gives
         * the live tram icon, but vehicle("tram-delayed") gives the plain bus icon because the
         * suffix is never stripped to retry "tram".
         */
        fun vehicle(transitMode: String): Int {
            if (vehicleResources.isEmpty()) {
                vehicleResources.put("bus",                   R.mipmap.vehicleicon_bus)
                vehicleResources.put("train",                 R.mipmap.vehicleicon_train)
                vehicleResources.put("subway",                R.mipmap.vehicleicon_subway)
                vehicleResources.put("tram",                  R.mipmap.vehicleicon_tram)
                vehicleResources.put("streetcar",             R.mipmap.vehicleicon_streetcar)
                vehicleResources.put("coach",                 R.mipmap.vehicleicon_coach)
                vehicleResources.put("gondola",               R.mipmap.vehicleicon_gondola)
                vehicleResources.put("ferry",                 R.mipmap.vehicleicon_ferry)
                vehicleResources.put("funicular",             R.mipmap.vehicleicon_funicular)

                // Approximate variants: the generic mode plus "-approximate". Each of the nine
                // generic modes has one entry.
                vehicleResources.put("bus-approximate",       R.mipmap.vehicleicon_bus_approximate)
                vehicleResources.put("train-approximate",     R.mipmap.vehicleicon_train_approximate)
                vehicleResources.put("subway-approximate",    R.mipmap.vehicleicon_subway_approximate)
                vehicleResources.put("tram-approximate",      R.mipmap.vehicleicon_tram_approximate)
                vehicleResources.put("streetcar-approximate", R.mipmap.vehicleicon_streetcar_approximate)
                vehicleResources.put("coach-approximate",     R.mipmap.vehicleicon_coach_approximate)
                vehicleResources.put("gondola-approximate",   R.mipmap.vehicleicon_gondola_approximate)
                vehicleResources.put("ferry-approximate",     R.mipmap.vehicleicon_ferry_approximate)
                vehicleResources.put("funicular-approximate", R.mipmap.vehicleicon_funicular_approximate)

                // Live variants: each of the nine generic modes again, with "-live" appended,
                // which gives 27 keys in this table in all.
                vehicleResources.put("bus-live",              R.mipmap.vehicleicon_bus_live)
                vehicleResources.put("train-live",            R.mipmap.vehicleicon_train_live)
                vehicleResources.put("subway-live",           R.mipmap.vehicleicon_subway_live)
                vehicleResources.put("tram-live",             R.mipmap.vehicleicon_tram_live)
                vehicleResources.put("streetcar-live",        R.mipmap.vehicleicon_streetcar_live)
                vehicleResources.put("coach-live",            R.mipmap.vehicleicon_coach_live)
                vehicleResources.put("gondola-live",          R.mipmap.vehicleicon_gondola_live)
                vehicleResources.put("ferry-live",            R.mipmap.vehicleicon_ferry_live)
                vehicleResources.put("funicular-live",        R.mipmap.vehicleicon_funicular_live)
            }
            // A miss returns the plain bus vehicle icon even when the key is a bus variant such as
            // "bus-unknown", so "-live" or "-approximate" styling is lost for any key not listed
            // above.
            return if (vehicleResources.containsKey(transitMode)) {
                vehicleResources[transitMode]!!
            } else {
                R.mipmap.vehicleicon_bus
            }
        }
    }
}
