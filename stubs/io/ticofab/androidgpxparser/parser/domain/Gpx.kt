// Stand-in for the Android GPX parser library (not served by any registry here): the parsed tree.
package io.ticofab.androidgpxparser.parser.domain

class Gpx(val tracks: List<Track>)

class Track(val trackSegments: List<TrackSegment>)

class TrackSegment(val trackPoints: List<TrackPoint>)

class TrackPoint(val latitude: Double, val longitude: Double)
