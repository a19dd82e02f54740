// Stand-in for the Android GPX parser library (not served by any registry here): parses a GPX
// document's tracks (trk), their segments (trkseg) and points (trkpt with lat and lon).
package io.ticofab.androidgpxparser.parser

import io.ticofab.androidgpxparser.parser.domain.Gpx
import io.ticofab.androidgpxparser.parser.domain.Track
import io.ticofab.androidgpxparser.parser.domain.TrackPoint
import io.ticofab.androidgpxparser.parser.domain.TrackSegment
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class GPXParser {
    fun parse(input: InputStream): Gpx {
        val document = input.use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        }
        val tracks = children(document.documentElement, "trk").map { track ->
            Track(children(track, "trkseg").map { segment ->
                TrackSegment(children(segment, "trkpt").map { point ->
                    TrackPoint(point.getAttribute("lat").toDouble(), point.getAttribute("lon").toDouble())
                })
            })
        }
        return Gpx(tracks)
    }

    private fun children(parent: Element, name: String): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).map { nodes.item(it) }
            .filterIsInstance<Element>()
            .filter { it.nodeName == name }
    }
}
