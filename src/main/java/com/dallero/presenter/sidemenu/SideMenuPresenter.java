/*
 * Builds the side menu list on a new thread and hands it to the view on the main thread. The list
 * combines a user header, fixed entries, an optional device entry, and service-supplied items
 * placed between the fixed entries. Any exception while building is caught and routed to the
 * subscriber's onError, which only logs it, so the view keeps its previous menu. pause cancels the
 * current build.
 */
package com.dallero.presenter.sidemenu;

import android.content.Context;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.program.MenuItemData;
import com.dallero.data.entity.ui.SideBarItem;
import com.dallero.data.repository.UserRepository;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.sidemenu.SideMenuService;
import com.dallero.presenter.common.DefaultSubscriber;
import com.dallero.presenter.common.IPresenter;
import com.dallero.presenter.common.ThreadProvider;
import com.dallero.utils.Utils;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;

public class SideMenuPresenter implements IPresenter{

    /**
     * Subscriber of the latest build; a new one is created for each call, because an unsubscribed
     * RxJava subscriber cannot be reused.
     */
    private SideMenuSubscriber m_Subscriber;
    private IThreadProvider m_ThreadProvider;

    private Context m_Context;
    private ISideMenuView m_SideMenuView;
    private SideMenuService m_SideMenuService;
    private UserRepository m_UserRepository;

    public SideMenuPresenter(Context context, ISideMenuView view){
        m_Context = context;
        m_SideMenuView = view;
        m_ThreadProvider = new ThreadProvider();
        m_UserRepository = new UserRepository(m_Context);
        m_SideMenuService = new SideMenuService(m_Context);
    }

    /**
     * current_user_uuid selects the user shown in the header; is_sunsense decides whether a device
     * entry is added.
     */
    public void updateSideMenu(final String current_user_uuid, final boolean isDSPDevice, final boolean is_sunsense){

        // Any earlier build is cancelled first, so its list cannot overwrite a newer menu.
        if(m_Subscriber!=null && !m_Subscriber.isUnsubscribed()) m_Subscriber.unsubscribe();
        m_Subscriber = new SideMenuSubscriber();

        Observable observable = Observable.create(new Observable.OnSubscribe<ArrayList<SideBarItem>>() {
            @Override
            public void call(Subscriber<? super ArrayList<SideBarItem>> subscriber) {

                try {
                    ArrayList<SideBarItem> side_items = new ArrayList<>();

                    ArrayList<MenuItemData> menu_items = m_SideMenuService.getSideMenuItems();

                    // If no user is returned, reading its fields throws inside the try, and the
                    // whole list is reported as an error.
                    UserData ud = m_UserRepository.getUser(current_user_uuid);

                    // The user header always comes first, followed by the protection entry.
                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_USER, ud.Name, ud.Photo, ud.Gender));

                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_protection), R.drawable.menu_clock));

                    if (is_sunsense)    {
                        // Device type 1 gets the "one" entry; any other value gets the "pro"
                        // entry.
                        if (ud.DeviceType == 1)
                            side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_sunsense_one), R.drawable.menu_sunsense_one));
                        else    {
                            side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_sunsense_pro), R.drawable.menu_sunsense_pro));
                        }
                    }

                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_sun_advice), R.drawable.menu_sun_safety));

                    // Service items go after sun advice and before weather, in the order the
                    // service returns them.
                    for(MenuItemData mi: menu_items){

                        // Matching is exact and case-sensitive; items of any other type are left
                        // out of the menu.
                        if(mi.MenuType.equals("PAGE")){

                            side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_PROGRAM, mi));

                        }else if(mi.MenuType.equals("LINK")){

                            side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_URL, mi));
                        }
                        else if(mi.MenuType.equals("VIDEO")){

                            side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_VIDEO, mi));
                        }
                    }

                    // Example: with a PAGE item, a VIDEO item and is_sunsense false, the list
                    // holds the header, protection, sun advice, the two items, then these eight
                    // fixed entries ending with debug.
                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_weather), R.drawable.menu_weather));
                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_uv_index), R.drawable.menu_uv));

                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_help), R.drawable.menu_help));

                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_settings), R.drawable.menu_settings));

                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_backer), R.drawable.menu_feedback));

                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_privacy_policy), R.drawable.menu_sun_safety));

                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_disclaimer), R.drawable.menu_sun_safety));

                    side_items.add(new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, m_Context.getString(R.string.menu_item_debug), R.drawable.menu_help));

                    // The finished list is emitted as a single item.
                    subscriber.onNext(side_items);

                }catch (Exception e){
                    // Errors reach SideMenuSubscriber.onError on the main thread, where they are
                    // only logged.
                    subscriber.onError(e);
                }
            }
            }).subscribeOn(m_ThreadProvider.newThread())
                .observeOn(m_ThreadProvider.mainThread());

        observable.subscribe(m_Subscriber);
    }

    @Override
    public void pause() {

        // Unsubscribing stops a build that is still running from delivering its list to a paused
        // view.
        if(m_Subscriber!=null && !m_Subscriber.isUnsubscribed()) {
            m_Subscriber.unsubscribe();
        }

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {

    }

    /**
     * Only onNext affects the view; completion is ignored, and errors are only logged.
     */
    private class SideMenuSubscriber extends DefaultSubscriber<ArrayList<SideBarItem>> {

        @Override
        public void onCompleted() {}

        @Override
        public void onError(Throwable e) {
            Utils.log("ERROR LOAD SIDE LIST " + e.getMessage());
        }

        @Override
        public void onNext(ArrayList<SideBarItem> side_items) {
            // Runs on the main thread because of observeOn.
            m_SideMenuView.updateSideMenu(side_items);
        }
    }

}
