/*
 * Glide decoder that parses an input stream into an AndroidSVG document and wraps it as a Glide
 * resource. It sets the document width and height to the requested target size when one is given.
 */
package com.elvitec.universalremote.util;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

public class SvgDecoder implements ResourceDecoder<InputStream, SVG> {
    @Override
    public Resource<SVG> decode(InputStream source, int width, int height, Options options) throws IOException {
        try {
            // A parse failure is rethrown as the IOException that decode declares, so Glide sees
            // an ordinary load error.
            SVG svg = SVG.getFromInputStream(source);
            // Integer.MIN_VALUE means no size was requested
            if (width != Integer.MIN_VALUE) {
                svg.setDocumentWidth(width);
            }

            if (height != Integer.MIN_VALUE) {
                svg.setDocumentHeight(height);
            }

            return new SimpleResource<>(svg);
        } catch (SVGParseException ex) {
            throw new IOException("Cannot load SVG from stream", ex);
        }
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        // Accepts every stream, so malformed input shows up only as a failure in decode.
        return true;
    }
}
