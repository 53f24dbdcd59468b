/*
 * Interface through which a view receives a loaded page for display.
 */
package com.dallero.presenter.page;

import com.dallero.data.entity.program.PageData;

public interface IPageView {

    void showPage(PageData page_data);

}
