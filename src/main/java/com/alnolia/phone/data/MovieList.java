/*
 * Fixes PaginatedData to Movie, giving a concrete class that carries the Movie type argument.
 */
package com.alnolia.phone.data;

public class MovieList extends PaginatedData<Movie> {
}
