package com.jalriro.page;

/**
 * Concrete table page that pairs the shared table page logic with its base fragment.
 */
public class SimpleTablePage extends AbstractSimpleTablePage<AbstractSimpleTablePage.BaseSimpleTableFragment> {
    public SimpleTablePage() {
        super(new AbstractSimpleTablePage.BaseSimpleTableFragment());
    }
}
