/*
 * Empty type with no methods, held by Engine as its config part.
 */
package config;

public interface Config {
}
