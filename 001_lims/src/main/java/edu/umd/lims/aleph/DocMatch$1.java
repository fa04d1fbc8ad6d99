package edu.umd.lims.aleph;

/**
 * Holds the DocMatch passed to its constructor, and nothing else.
 */
final class DocMatch$1
{
    final DocMatch docMatch;

    DocMatch$1(DocMatch docMatch)
    {
        this.docMatch = docMatch;
    }
}
