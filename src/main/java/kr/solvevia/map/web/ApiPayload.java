/*
 * Pairs a JSON response body with its quoted ETag string.
 */
package kr.solvevia.map.web;

public record ApiPayload(String json, String etag) {}
