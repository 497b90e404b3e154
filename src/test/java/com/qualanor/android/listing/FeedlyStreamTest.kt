package com.qualanor.android.listing

import android.view.View
import com.qualanor.android.AppTest
import com.qualanor.android.R
import com.qualanor.android.models.FeedlyStream
import com.qualanor.android.services.Feedly
import com.qualanor.android.useractivity.app
import com.qualanor.android.useractivity.freshState
import com.qualanor.android.useractivity.textView
import com.qualanor.android.useractivity.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FeedlyStreamTest : AppTest() {

    @Before
    fun fresh() = freshState()

    /** Signs Ada in and opens the stream of the "Book news" collection; returns once its articles show. */
    fun news(): Pair<Listing, FeedlyStreamFragment> {
        signIn("ada@readerapp.example", "secret1")
        val listing = Robolectric.buildActivity(Listing::class.java).setup().get()
        // Nothing in the app lists the collections, so this opens the stream detail by its public call,
        // handing on the feeds as a lister must (Element.from reads each feed's stream and collection).
        val news = Feedly(listing).api().collections().execute().body()!!.first { it.label == "Book news" }
        news.feeds.forEach { it.streamId = it.id; it.collectionTitle = news.label }
        listing.feedlyStreamDetail(news.id, news.label!!, news.feeds)
        var stream: FeedlyStreamFragment? = null
        assertTrue(settle(10) {
            stream = listing.supportFragmentManager.fragments.filterIsInstance<FeedlyStreamFragment>().firstOrNull()
            stream?.view != null && stream!!.progress.visibility == View.GONE && stream!!.recycler.childCount > 2
        })
        return listing to stream!!
    }

    @Test
    fun aCollectionsArticlesShowNewestFirstAndOneOpensInTheWebView() {
        val (listing, stream) = news()
        assertEquals(app.getString(R.string.community_detail_toolbar_news), listing.toolbar.titleText.text.toString())
        assertTrue(texts(stream.recycler).contains(app.getString(R.string.community_stream_title_news)))
        // Both feeds' entries, newest first.
        assertEquals(listOf("Review: Glass Tide", "Prize shortlist announced", "Libraries open late", "Review: A Quiet Ledger"),
            (stream.recycler.adapter as FeedlyStreamAdapter).items.filter { it.viewType == FeedlyStreamAdapter.VIEW_ARTICLES_ITEM }
                .map { (it.content as FeedlyStream.Item).title })

        generateSequence(textView(stream.recycler, "Review: Glass Tide") as View) { it.parent as? View }
            .first { it.id == R.id.feedly_article }.performClick()
        var page: ExternalContentFragment? = null
        assertTrue(settle {
            page = listing.supportFragmentManager.fragments.filterIsInstance<ExternalContentFragment>().firstOrNull()
            page?.view != null
        })
        assertEquals("https://reviews.readerapp.example/1", shadowOf(page!!.webview).lastLoadedUrl)
    }

    @Test
    fun aRecycledArticleRowTakesTheTitleAndLinkOfItsNewArticle() {
        val (_, stream) = news()
        val adapter = stream.recycler.adapter as FeedlyStreamAdapter
        val row = adapter.createViewHolder(stream.recycler, FeedlyStreamAdapter.VIEW_ARTICLES_ITEM) as ArticlesItemVH
        // As a scrolled list reuses it: two articles without a picture of their own, both showing the collection's.
        for (title in listOf("Review: Glass Tide", "Prize shortlist announced"))
            adapter.bindViewHolder(row, adapter.items.indexOfFirst { (it.content as? FeedlyStream.Item)?.title == title })
        assertEquals("Prize shortlist announced", row.title.text.toString())
        assertEquals("https://news.readerapp.example/1", row.root.getTag(R.string.tag_feedly_item_url))
    }
}
