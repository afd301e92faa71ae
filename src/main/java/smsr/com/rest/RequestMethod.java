/*
 * Declares the two HTTP request methods, GET and POST, as enum constants.
 */
package smsr.com.rest;

public enum RequestMethod
{
	GET,
	POST
}
