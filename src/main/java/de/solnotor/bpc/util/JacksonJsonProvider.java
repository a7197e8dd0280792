package de.solnotor.bpc.util;

/**
 * The JSON provider of the program's REST clients: reads and writes JSON bodies with Jackson.
 */
public class JacksonJsonProvider extends com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider {
}
