package com.dalnovio.android.net.model;

/**
 * An article of the article list; no screen reads its fields.
 */
public class ArticleModel {
}
