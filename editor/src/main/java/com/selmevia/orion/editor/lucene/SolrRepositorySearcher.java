/*
 * Keeps an in-process Lucene index in one directory, through an IndexWriter and a SearcherManager.
 * index and delete change the writer and then refresh the manager, so the next search sees the
 * change even before commit makes it durable. search combines the query and the filters, sorts
 * every hit by id, then cuts a page and counts facets over all hits. One keyword predicate decides
 * both how a field is stored (StringField or TextField) and how query text for that field is
 * analysed, which keeps the two consistent. close must be called to release the writer's lock on
 * the directory.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * The editor's search index: an in-process Lucene index queried with the classic (Solr-like) query
 * syntax. Internal fields (named "_...") and the given keyword fields hold whole values (ids,
 * file names, numbers) as single terms; other fields are analysed text.
 */
public class SolrRepositorySearcher implements Closeable {

    private static final String ID = SearchDAO.INTERNAL._ID.toString();

    private final IndexWriter writer;
    private final SearcherManager manager;
    private final Predicate<String> keyword;
    private final Analyzer analyzer;

    public SolrRepositorySearcher(Path indexDir, Set<String> keywordFields) throws IOException {
        // The keywordFields set is captured by reference, so later changes to it change how fields
        // are treated.
        this.keyword = f -> f.startsWith("_") || keywordFields.contains(f);
        Analyzer kw = new KeywordAnalyzer();
        // The empty stop-word set keeps words such as "the" or "and" indexed and searchable.
        Analyzer text = new StandardAnalyzer(CharArraySet.EMPTY_SET);
        // The analyser is chosen per field so that QueryParser leaves keyword fields unsplit, just
        // as StringField indexed them. Without this, an id like "ABC-1" would be split and
        // lowercased in queries and would never match its stored term.
        this.analyzer = new DelegatingAnalyzerWrapper(Analyzer.PER_FIELD_REUSE_STRATEGY) {
            @Override
            protected Analyzer getWrappedAnalyzer(String field) {
                return keyword.test(field) ? kw : text;
            }
        };
        // The writer creates the index if it is missing and holds the directory's write lock until
        // close.
        this.writer = new IndexWriter(FSDirectory.open(indexDir), new IndexWriterConfig(analyzer));
        // Because the manager is built from the writer, its searchers see changes that have not
        // been committed yet.
        this.manager = new SearcherManager(writer, null);
    }

    /** Escapes the '~' of collection ids (the fuzzy operator in query text). */
    public static String escapeCollectionSeparator(String query) {
        // Only "~" is escaped. For example, "lcid:a~b~c" becomes "lcid:a\~b\~c", so the parser
        // does not read it as a fuzzy search.
        return query == null ? null : query.replace("~", "\\~");
    }

    /** Adds or replaces the document with the given id (and the other fields); it is found by the next search. */
    public void index(String id, Map<String, List<String>> fields) throws IOException {
        Document doc = new Document();
        // The id is indexed as a term so that updateDocument, delete and queries can find it. It
        // is also stored as a doc value, which the sort by id in search needs.
        doc.add(new StringField(ID, id, Field.Store.YES));
        doc.add(new SortedDocValuesField(ID, new BytesRef(id)));
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            for (String value : field.getValue()) {
                // Null values are skipped. Each value is added as a separate field with the same
                // name, which makes the field multi-valued.
                if (value != null) {
                    doc.add(keyword.test(field.getKey()) ? new StringField(field.getKey(), value, Field.Store.YES)
                            : new TextField(field.getKey(), value, Field.Store.YES));
                }
            }
        }
        // updateDocument first removes every document with the same id term, so indexing an id
        // again replaces the old document.
        writer.updateDocument(new Term(ID, id), doc);
        // The blocking refresh happens on every call, so each change costs a reopen but is visible
        // to the next search.
        manager.maybeRefreshBlocking();
    }

    public void delete(String id) throws IOException {
        writer.deleteDocuments(new Term(ID, id));
        manager.maybeRefreshBlocking();
    }

    public void commit() throws IOException {
        writer.commit();
        manager.maybeRefreshBlocking();
    }

    /**
     * Runs query and every filter (all must match), ordered by id.
     *
     * @param fields      stored fields returned per hit; null for all
     * @param facetFields fields whose values are counted over all hits
     * @param rows        page size; negative for all hits from start
     */
    public SearchResponseDAO search(String query, List<String> filters, List<String> fields, List<String> facetFields,
            int start, int rows) throws IOException, ParseException {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        // A blank query matches everything. Filters are FILTER clauses, so they narrow the hits
        // without affecting scores.
        builder.add(parse(query), BooleanClause.Occur.MUST);
        if (filters != null) {
            for (String filter : filters) {
                if (StringUtils.isNotBlank(filter)) {
                    builder.add(parse(filter), BooleanClause.Occur.FILTER);
                }
            }
        }
        SearchResponseDAO response = new SearchResponseDAO();
        IndexSearcher searcher = manager.acquire();
        try {
            // maxDoc also counts deleted documents, so it is an upper bound that fetches every hit
            // in one go. Math.max keeps it at least 1, because Lucene rejects a limit of 0 on an
            // empty index.
            int max = Math.max(1, searcher.getIndexReader().maxDoc());
            TopDocs hits = searcher.search(builder.build(), max, new Sort(new SortField(ID, SortField.Type.STRING)));
            // numFound is the total number of hits, not the size of the page.
            response.setNumFound(hits.scoreDocs.length);
            int from = Math.max(0, start);
            // Example: with 25 hits, start 20 and rows 10 give from 20 and to 25. rows -1 also
            // gives to 25. rows 0, or a start past the hits, returns an empty page.
            int to = rows < 0 ? hits.scoreDocs.length : Math.min(hits.scoreDocs.length, from + rows);
            for (int i = from; i < to; i++) {
                Document doc = searcher.doc(hits.scoreDocs[i].doc);
                Map<String, Object> result = new LinkedHashMap<>();
                // Stored fields are grouped by name into lists in document order, and the id field
                // is included. The doc-values copy of the id is not stored, so it never appears
                // here.
                for (IndexableField f : doc.getFields()) {
                    if (fields == null || fields.contains(f.name())) {
                        @SuppressWarnings("unchecked")
                        List<String> values = (List<String>) result.computeIfAbsent(f.name(), k -> new ArrayList<String>());
                        values.add(f.stringValue());
                    }
                }
                response.getResults().add(result);
            }
            if (facetFields != null) {
                for (String facet : facetFields) {
                    Map<String, Long> counts = new LinkedHashMap<>();
                    for (ScoreDoc hit : hits.scoreDocs) {
                        // Only stored values are counted, and they are counted for every hit, not
                        // just the page. A text field is counted by its whole stored value, not by
                        // its tokens. Keys appear in the order first met, which follows id order.
                        for (String value : searcher.doc(hit.doc, Set.of(facet)).getValues(facet)) {
                            counts.merge(value, 1L, Long::sum);
                        }
                    }
                    response.getFacets().put(facet, counts);
                }
            }
        } finally {
            // Releasing in finally returns the searcher even when reading a document fails, so the
            // manager can close old readers.
            manager.release(searcher);
        }
        return response;
    }

    private Query parse(String query) throws ParseException {
        if (StringUtils.isBlank(query)) {
            return new MatchAllDocsQuery();
        }
        // Terms given without a field name search the id field.
        QueryParser parser = new QueryParser(ID, analyzer);
        // Allows patterns such as "*abc", which the parser refuses by default.
        parser.setAllowLeadingWildcard(true);
        parser.setSplitOnWhitespace(true);
        return parser.parse(query);
    }

    @Override
    public void close() throws IOException {
        // The manager is closed before the writer it was built from.
        manager.close();
        writer.close();
    }
}
