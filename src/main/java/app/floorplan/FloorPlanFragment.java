/*
 * Shows an event floor map in a zoomable image view and overlays exhibitor, session, group-count
 * and route markers, plus an indoor route between two picked exhibitors. Setup in
 * onActivityCreated reads the map row, wires listeners, builds the zoom steps and requests the
 * base image. onBitmapLoaded then derives mapScale, starts marker loading and draws any markers
 * named in the arguments. Every matrix change is pushed to the path drawer and all four marker
 * containers so overlays follow pan and zoom. A route from the arguments is restored only once
 * both the route graph is ready and mapScale is set, whichever happens second.
 */
package app.floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ImageLoader.OnBitmapLoadedListener;
import com.melvovio.app.utils.LabelUtils;
import com.melvovio.app.utils.FragmentRegistry;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ScreenTitles;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogUtils;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.SessionDialog;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase.OnMatrixChangedListener;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase.OnZoomChangedListener;
import com.melvovio.app79247924.R;

import config.ActionBarBackground;
import localization.LocalizedStrings;
import graphics.BitmapDrawableWrapper;
import floormap.CountMarker;
import floormap.ExhibitorMarker;
import floormap.GroupMarker;
import floormap.MapMarker;
import floormap.MarkerLoader;
import floormap.RouteGraph;
import floormap.RouteGraph.OnRouteReadyListener;
import floormap.RouteGraph.RoutePoint;
import floormap.RouteSegment;
import floormap.SessionMarker;
import floormap.ZoomStep;
import database.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for image loads, matrix and zoom changes, clicks and
 * route-graph readiness, so those callbacks share the fields below.
 */
public class FloorPlanFragment extends BaseFragment implements OnBitmapLoadedListener, OnMatrixChangedListener, OnClickListener, OnRouteReadyListener, OnZoomChangedListener {
	/**
	 * Row of the "map" table for mapId; its height drives mapScale and its width and height go to
	 * the location picker.
	 */
	private DataRow currentMap;
	/**
	 * Ratio of the map row's height to the loaded bitmap's height, and -1 until the first bitmap
	 * arrives; onRouteReady uses -1 as "not loaded yet". For example, height 2000 over a 1000 px
	 * bitmap gives 2.
	 */
	private float mapScale = -1;

	/**
	 * markersContainer holds the single marker from showMarker; groupContainer holds group markers
	 * and count badges.
	 */
	private ViewGroup markersContainer, groupContainer;
	private Bitmap markerBitmap, startPinBitmap, endPinBitmap, arrowBitmap;
	private ImageViewTouch floorPlanView;
	private PathDrawer pathDrawer;
	private String mapId, eventId;

	/**
	 * Last matrix reported by the view, shared by every marker and the path drawer; stays null
	 * until the first bitmap unless getMatrixValue fills it from the view.
	 */
	private Matrix imageMatrix;
	/**
	 * Only a true lowMemory result is cached. pendingRedraw is set on pause and cleared when
	 * loadFloorPlan's bitmap arrives; while it is set, matrix updates are ignored.
	 */
	private boolean lowMemory, pendingRedraw;
	/**
	 * Container A holds the start pin or entry arrow, container B the end pin or exit arrow.
	 */
	private ViewGroup routeAContainer, routeBContainer;

	private TextView startText, endText;
	/**
	 * Nodes are the routing points nearest each chosen exhibitor; markers exist only when that
	 * exhibitor lies on the displayed map.
	 */
	private RoutePoint startNode, endNode;
	private MapMarker startMarker, endMarker;
	private String startId, endId;
	private RouteGraph routeFinder;
	private View routePicker;
	/**
	 * Current zoom step; onResume reloads its imageUrl after the drawable was dropped.
	 */
	private ZoomStep zoomStep;
	private ArrayList<MapMarker> mapMarkers = new ArrayList<MapMarker>();
	/**
	 * Index 0 is the base image at zoom 1, followed by the mapv2 rows in query order.
	 */
	private ArrayList<ZoomStep> zoomSteps = new ArrayList<ZoomStep>();
	/**
	 * Set when start and end come from the arguments, which lets navigateRoute draw even when
	 * neither endpoint is on this map.
	 */
	private boolean routeFromArgs;
	private boolean awaitingPicker;

	/**
	 * Edge size in pixels used on low-memory devices; the request is then 1.5 times this, 900 px.
	 */
	private int lowMemoryMaxImageSize = 600;

	/* ------ LIFECYCLE ------ */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On a second call the same root view is reused; if it is still attached to an old parent
		// it is detached, and viewReused makes onActivityCreated skip the one-time setup.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_map, container, false);
		} else {
			if (rootView.getParent() != null)  {
    			((ViewGroup)rootView.getParent()).removeView(rootView);
    			viewReused = true;
    		}
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInState) {
		// A non-empty title is copied into the arguments before the base call and, at the end of
		// this method, decides whether the stored group selection is drawn.
		String title = ScreenTitles.getTitle(getActivity());
		if (!title.isEmpty())
			getArguments().putString("title", title);

		super.onActivityCreated(savedInState);

		FragmentRegistry.register(this, FragmentRegistry.get("72", "detail", null));

		// A reused view keeps its listeners, bitmaps and markers, so everything below runs once
		// per view.
		if (viewReused) return;

		LabelUtils.setLocalizedText(getView().findViewById(R.id.fromTxt), "floorplan_label_from");
		LabelUtils.setLocalizedText(getView().findViewById(R.id.toTxt), "floorplan_label_to");
		LabelUtils.setLocalizedText(getView().findViewById(R.id.openSearch), "floorplan_action_categories");

		eventId = getArguments().getString("eventid");
		mapId = getArguments().getString("mapid");

		// Clear the stored selection unless the caller asked to keep it
		if (!getActivity().getIntent().hasExtra("doNotRemoveSelection")) {
			SharedPreferences pref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
			pref.edit().putString("selecteditems", "").commit();
		}

		// Without a mapid argument the event's top-level map (parentId '0') is used, and its id
		// becomes mapId for all later queries.
		if (mapId == null) {
			currentMap = Database.getRow("map", "parentId == '0' AND eventid", eventId);
			mapId = currentMap.getString("id");
		} else {
			currentMap = Database.getRow("map", "id", mapId);
		}

		floorPlanView = getView().findViewById(R.id.floorplan);
		floorPlanView.setOnTouchListener(tapListener);
		floorPlanView.setOnMatrixChangedListener(this);
		floorPlanView.setOnZoomChangedListener(this);
		floorPlanView.setFitToScreen(true);
		floorPlanView.setContentDescription(getTitle() + " " + LocalizedStrings.getString("general_label_image"));

		pathDrawer = getView().findViewById(R.id.pathdrawer);
		markersContainer = getView().findViewById(R.id.markerscontainer);
		groupContainer = getView().findViewById(R.id.groupcontainer);
		routeAContainer = getView().findViewById(R.id.routeacontainer);
		routeBContainer = getView().findViewById(R.id.routebcontainer);
		routePicker = getView().findViewById(R.id.routepicker);

		startText = getView().findViewById(R.id.start);
		endText = getView().findViewById(R.id.end);


		getView().findViewById(R.id.from).setOnClickListener(this);
		getView().findViewById(R.id.to).setOnClickListener(this);
		getView().findViewById(R.id.clearStart).setOnClickListener(this);
		getView().findViewById(R.id.clearEnd).setOnClickListener(this);
		getView().findViewById(R.id.navigate).setOnClickListener(this);

		getView().findViewById(R.id.bottombar).setBackgroundColor(LocalizedStrings.getColor("actionbarBackgroundColor"));

		TextView openSearchTxtView = getView().findViewById(R.id.openSearch);
		openSearchTxtView.setTextColor(LocalizedStrings.getColor("actionbarContentColor"));
		openSearchTxtView.setOnClickListener(this);

		TextView clearFilterTxt = getView().findViewById(R.id.clearFilter);
		clearFilterTxt.setTextColor(LocalizedStrings.getColor("actionbarContentColor"));
		clearFilterTxt.setOnClickListener(this);
		
		LabelUtils.setLocalizedText(clearFilterTxt, "general_alert_button_cancel");

		String navigationImageUrl = LocalizedStrings.getSetting("navigationMarker");
		if (StringUtils.isEmpty(navigationImageUrl)) {
			// The bundled marker is ready at once; a custom URL loads asynchronously through
			// setNavigationMarker, and markerBitmap stays null until that callback runs.
			markerBitmap = scaleMarkerBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		} else {
            ImageLoader.load(navigationImageUrl, 0, 0, this::setNavigationMarker);
		}

		startPinBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_a)).getBitmap();
		startPinBitmap = scaleMarkerBitmap(startPinBitmap);

		endPinBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_b)).getBitmap();
		endPinBitmap = scaleMarkerBitmap(endPinBitmap);

		arrowBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
		// The arrow is fitted into a 40 by 40 dp box, keeping its aspect ratio.
		arrowBitmap = scaleBitmapToFit(arrowBitmap, 40, 40);

		// This fragment is passed as the listener whose onRouteReady may restore a route from the
		// arguments.
		routeFinder = new RouteGraph(mapId, eventId);
		routeFinder.initialize(getActivity(), this);

		// Lists groups that have at least one exhibitor of this event placed on a map with
		// non-zero coordinates; with none, the category button is hidden.
		List<DataRow> groups = Database.rawQuery("SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN exhibitors ON groupitems.itemid == exhibitors.id WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == " + sqlLiteral(eventId) + " AND exhibitors.mapid != '0') ORDER BY name COLLATE NOCASE");
		if (groups.size() == 0) {
			getView().findViewById(R.id.openSearch).setVisibility(View.GONE);
		}

		// The navigate button exists only when the routing paths table has rows.
		if(Database.countRows("indoor_routing_paths") == 0)
			getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
		else{
			ViewUtils.setupActionButton(this, R.id.openNavigate, R.drawable.navigate, LocalizedStrings.getString("floorplan_action_navigate"),
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleRoutePicker();
				}
			});
		}

        // zoomStep must be set here, because onResume and onZoomChanged read it.
        loadZoomSteps();

		// The base image goes to onBitmapLoaded, which sets mapScale and the first matrix.
		loadFloorPlanImage();

		if (!title.isEmpty()) {
			SharedPreferences pref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
			String groupIdsRaw = pref.getString("selecteditems", "");

			// The stored value looks like ",group:1,group:2": the leading comma is dropped, then
			// the prefixes are removed and each id quoted, giving "'1','2'".
			if (groupIdsRaw.startsWith(",")) {
				groupIdsRaw = groupIdsRaw.replaceFirst(",", "");
			}

			String groupsWhereClause = groupIdsRaw;
			if (!groupIdsRaw.equals("")) {
			// We have to wrap string otherwise the query isn't valid
			// eg. change this: 1,2,3 => '1','2','3'
				groupsWhereClause = "'" + groupsWhereClause.replaceAll("group:", "").replaceAll(",", "','") + "'";
			}

			ArrayList<String> groupIds = new ArrayList<String>();
			// Splitting "'1','2'" and removing the quotes yields 1 and 2; an empty selection
			// splits into a single empty id, which is still passed to showGroupMarkers.
			for (final String groupid : groupsWhereClause.split(",")) {
				// Each group is drawn 300 ms later on the current thread's looper, after the rest
				// of this setup has finished.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showGroupMarkers(groupid.replaceAll("'", ""));
					}
				}, 300);
				groupIds.add(groupid.replaceAll("'", ""));
			}
			// Cleared so the next loadFloorPlan callback does not draw groups a second time.
			pendingGroupRows = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// awaitingPicker is set by openLocationPicker, so the image is kept while a picker is
		// open. Otherwise the drawable is dropped after 1000 ms, unless a resume has reloaded it by
		// then, and pendingRedraw marks it for reloading.
		if(!awaitingPicker) {
			pendingRedraw = true;
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	if (pendingRedraw) floorPlanView.setImageDrawable(null, false, imageMatrix, -1);
	            }
	        }, 1000);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.instance.trackView("launcher",getArguments().getString("launcherid", null));
		// Reloads the current zoom step's image when onPause marked it for reloading and no picker
		// was open.
		if (pendingRedraw && !awaitingPicker) {
			loadFloorPlan(zoomStep.imageUrl);
		}

		// Reset on every resume so the next pause can drop the image again.
		awaitingPicker = false;

		String title = ScreenTitles.getTitle(getActivity());

		// With no title, no group filter is active: the clear button is hidden, markers are
		// removed and the action bar gets a default title.
		if (title.isEmpty()) {
			rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);

			// Without a mapid argument the launcher row's title is used; otherwise the map row is
			// read again, which also refreshes currentMap.
			String defaultTitle = getArguments().getString("mapid") == null ? Database.getRow("launchers", "moduletypeid", "72").getString("title", "") : 
				(currentMap = Database.getRow("map", "id", mapId)).getString("title", "");
				
			clearMarkers(markersContainer);
			clearMarkers(groupContainer);
	        ActionBar ab = ((TCActivity) getActivity()).getSupportActionBar();
			ab.setTitle(defaultTitle);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarBackground().create(getActivity())));
		} else {
	        ActionBar ab = ((TCActivity) getActivity()).getSupportActionBar();
			ab.setTitle(title);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarBackground().create(getActivity())));

			// Reload groups
			selectedGroupIds = null;
			clearMarkers(groupContainer);

			SharedPreferences pref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
			String groupIdsRaw = pref.getString("selecteditems", "");

			if (groupIdsRaw.startsWith(",")) {
				groupIdsRaw = groupIdsRaw.replaceFirst(",", "");
			}

			String groupsWhereClause = groupIdsRaw;
			if (!groupIdsRaw.equals("")) {
			// We have to wrap string otherwise the query isn't valid
			// eg. change this: 1,2,3 => '1','2','3'
				groupsWhereClause = "'" + groupsWhereClause.replaceAll("group:", "").replaceAll(",", "','") + "'";
			}

			ArrayList<String> groupIds = new ArrayList<String>();

			// Unlike onActivityCreated, groups are drawn here at once, without a delay.
			for (String groupid : groupsWhereClause.split(",")) {
				showGroupMarkers(groupid.replaceAll("'", ""));
				groupIds.add(groupid.replaceAll("'", ""));
			}

			rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);

			// Records the ids as the current selection and draws count badges on the loaded group
			// markers.
			showSelectedGroups(groupIds);

			pendingGroupRows = null;
		}
	}

	/* ------ ACTIVITY ------ */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode != Activity.RESULT_OK) return;

		// Codes 101 and 102 come from the "from" and "to" buttons through openLocationPicker;
		// restoreRouteFromArgs also calls this directly with a built intent. Any previous path and
		// endpoint markers are cleared first.
		if(requestCode != 103 && (requestCode == 101 || requestCode == 102)) {
			clearMarkers(markersContainer);

			pathDrawer.setPath(null, null);
			clearMarkers(routeAContainer);
			clearMarkers(routeBContainer);

			DataRow exhibitor = Database.getRow("exhibitors", "id", data.getExtras().getString("id"));

			// Finds the routing point on the exhibitor's map with the smallest squared distance;
			// the square root is not needed for ordering. With the exhibitor at (10,10), a point
			// at (13,14) scores 25 and beats (10,20) at 100.
			List<DataRow> results = Database.rawQuery(String.format("SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance FROM indoor_routing_points WHERE mapid == %3$s ORDER BY distance ASC LIMIT 1",
					exhibitor.getString("x1"), exhibitor.getString("y1"), sqlLiteral(exhibitor.getString("mapid"))));

			// Stays null when that map has no routing points, so navigateRoute then shows the
			// alert.
			RoutePoint node = null;

			if (results.size() > 0) {
				DataRow row = results.get(0);
				node = new RoutePoint(row.getString("id"), row.getString("mapid"), row.getString("x"), row.getString("y"));
			}

			if (requestCode == 101) {
				startText.setText(exhibitor.getString("name"));
				startNode = node;

				startMarker = null;
				startId = exhibitor.getString("id");
				// With no marker, this endpoint is later drawn as an arrow where the route enters
				// or leaves this map.
				if (exhibitor.getString("mapid").equals(mapId))
					startMarker = new MapMarker(this, exhibitor, "x1", "y1", "name", mapScale);
			} else {
				endText.setText(exhibitor.getString("name"));
				endNode = node;

				endMarker = null;
				endId = exhibitor.getString("id");
				if (exhibitor.getString("mapid").equals(mapId))
					endMarker = new MapMarker(this, exhibitor, "x1", "y1", "name", mapScale);
			}
		}
	}

	/* ------ CALLBACKS ------ */
	@Override
	public void onRouteReady() {
		// Pairs with the isReady check in onBitmapLoaded: whichever of route graph or bitmap
		// arrives second restores the route.
		if (mapScale != -1) restoreRouteFromArgs();
	}

	@Override
	public void onMatrixChanged(Matrix matrix) {
		/** Don't repaint when there is a pending request to redraw */
		if(pendingRedraw) return;

		this.imageMatrix = matrix;

		pathDrawer.setMatrix(matrix);

		// Each container's markers are moved to match the new matrix.
		updateMarkerMatrix(markersContainer);
		updateMarkerMatrix(groupContainer);
		updateMarkerMatrix(routeAContainer);
		updateMarkerMatrix(routeBContainer);
	}

	@Override
	public void onZoomChanged(float zoom) {
		// Needs the base image plus at least one extra step.
		if (zoomSteps.size() < 2) return;

		ZoomStep newStep = null;

		// Keeps the last step in list order whose zoom is strictly below the current zoom. With
		// steps 1, 2.5 and 4, zoom 3 selects 2.5; zoom exactly 1 selects none and the image stays.
		for (ZoomStep step : zoomSteps) {
			if (step.zoom < zoom) {
				newStep = step;
			}
		}

		// Only a change of step triggers a new image load.
		if (newStep != null && newStep.zoom != zoomStep.zoom) {
			zoomStep = newStep;
			loadFloorPlan(newStep.imageUrl);
		}
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		// The height text is parsed as a float and rounded, so "1500.4" gives 1500; over a 750 px
		// bitmap this makes mapScale 2.
		int mapHeight = Math.round(Float.parseFloat(currentMap.getString("height")));
		mapScale = (float)mapHeight / bitmap.getHeight();

		// A height that rounds to 0 would give a zero scale; 1 is used in that case.
		if(mapScale == 0f) mapScale = 1f;

		pathDrawer.setInitScale(mapScale);

		// The loader's callback may not run on the UI thread, so drawing is posted to it and
		// skipped when the fragment is detached.
		MarkerLoader.OnMarkersLoaded onMarkersLoaded = new MarkerLoader.OnMarkersLoaded(){
			@Override
			public void onMarkersLoaded(ArrayList<MapMarker> markers) {
				mapMarkers = markers;
				Activity activity = getActivity();

				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Count badges and group markers are drawn for the selection recorded
							// before the markers finished loading.
							showSelectedGroups(selectedGroupIds);

							if (selectedGroupIds != null) {
								for (String groupId: selectedGroupIds) {
									showGroupMarkers(groupId);
								}
							}
						}
					});
				}
			}
		};

		new MarkerLoader(this, onMarkersLoaded, mapId, eventId, mapScale).start();

		floorPlanView.setImageDrawable(new BitmapDrawableWrapper(bitmap));

		// Markers drawn below need the matrix that the view set up for this bitmap.
		imageMatrix = floorPlanView.getImageViewMatrix();
		pathDrawer.setMatrix(imageMatrix);

		// The bitmap's top-left pixel colour fills the background so the area around the image
		// matches its edge.
		int color = bitmap.getPixel(0, 0);
		floorPlanView.setBackgroundColor(color);

		if (routeFinder.isReady()) restoreRouteFromArgs();

		// An exhibitorid or sessionid argument shows that single marker and centres the view on
		// it; a groupid list draws those groups.
		if(getArguments().containsKey("exhibitorid")) {
			DataRow exhibitor = Database.getRow("exhibitors", "id", getArguments().getString("exhibitorid"));
			MapMarker exhibitorMarker = new ExhibitorMarker(this, exhibitor, "x1", "y1", mapScale);
			showMarker(exhibitorMarker);
			centerOnMarker(exhibitorMarker);
		}

		if(getArguments().containsKey("sessionid")) {
			DataRow session = Database.getRow("sessions", "id", getArguments().getString("sessionid"));
			MapMarker sessionMarker = new SessionMarker(this, session, "xpos", "ypos", mapScale);
			showMarker(sessionMarker);
			centerOnMarker(sessionMarker);
		}

		if(getArguments().containsKey("groupid")) {
			ArrayList<String> groupIds = getArguments().getStringArrayList("groupid");

			for(String groupId : groupIds) {
				showGroupMarkers(groupId);
			}

			showSelectedGroups(groupIds);
		}
	}

	@Override
	public void onClick(View v) {
		// Request codes 101 and 102 tell onActivityResult which endpoint the picked exhibitor
		// sets.
		switch (v.getId()) {
		case R.id.from:
			openLocationPicker(101); break;
		case R.id.to:
			openLocationPicker(102); break;
		case R.id.navigate:
			navigateRoute(); break;
		case R.id.openSearch:
			openCategorySearch(); break;
		// Clearing removes only the text and drawings; the node, marker and id set by
		// onActivityResult are kept.
		case R.id.clearStart:
			pathDrawer.setPath(null, null);
			clearMarkers(routeAContainer);
			clearMarkers(routeBContainer);
			startText.setText("");
			break;
		case R.id.clearEnd:
			pathDrawer.setPath(null, null);
			clearMarkers(routeAContainer);
			clearMarkers(routeBContainer);
			endText.setText(""); break;
			// Drops the stored selection and the groupid from both the arguments and the intent,
			// then opens the group picker.
			case R.id.clearFilter:
				SharedPreferences pref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
				pref.edit().putString("selecteditems", "").commit();
				getArguments().remove("groupid");
				getArguments().remove("groupid");
				getActivity().getIntent().removeExtra("groupid");
				selectedGroupIds = null;

				Navigator.openGroupPicker(getActivity(), this);
				break;
		}
	}

	/* ------ TAP LISTENER ------ */

	private float downX, downY;
	private int touchSlop;

	private OnTouchListener tapListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The scaled touch slop is read once, on the first touch.
			if (touchSlop == 0)
				touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

	        int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			}

			// An up or cancel within the touch slop of the down point counts as a tap; returning
			// false lets the image view still handle pan and zoom.
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				float upX = event.getX();
				float upY = event.getY();

				double distance = Math.sqrt((upX - downX) * (upX - downX) + (upY - downY) * (upY - downY));
				// The distance is truncated, so 8.9 px with a slop of 8 still counts as a tap.
				if ((int) distance <= touchSlop)
					selectMarkerAt(upX, upY);
			}

			return false;
		}
	};

	/* ------ METHODS ------ */
	public void showMarker(MapMarker mapMarker) {
		// Replaces any earlier single marker.
		clearMarkers(markersContainer);
		mapMarker.draw(markersContainer, markerBitmap, imageMatrix);
	}

	/**
	 * A marker at image x sits at x * scale + translate on screen; panning by the gap to the view
	 * centre brings it there. With width 1000, scale 2, translate 100 and x 150, it pans by 500 -
	 * 300 - 100 = 100.
	 */
	public void centerOnMarker(MapMarker marker) {
		float scale = getMatrixValue(Matrix.MSCALE_X);
		float translateX = getMatrixValue(Matrix.MTRANS_X);
		float translateY = getMatrixValue(Matrix.MTRANS_Y);

		int height = floorPlanView.getMeasuredHeight();
		int width = floorPlanView.getMeasuredWidth();

		floorPlanView.panTo(
				width / 2 - ((marker.x * scale)) - translateX,
				height / 2 - ((marker.y * scale)) - translateY, 1000.0);

		floorPlanView.invalidate();
	}

	public void navigateRoute() {
		// Both endpoints need a routing point before a route can be computed.
		if (startNode == null || endNode == null) {
			DialogUtils.showAlert(getActivity(), false, LocalizedStrings.getString("floorplan_alert_title_route_calculation"), LocalizedStrings.getString("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}

		// Draws here when an endpoint is on this map or the route came from the arguments;
		// otherwise it offers to open the start's map.
		if((startMarker != null || endMarker != null) || routeFromArgs){
			Analytics.instance.trackEvent("navigateonfloorplan", "launcher", getArguments().getString("launcherid", ""), startId + ";" + endId);
			clearMarkers(routeAContainer);
			clearMarkers(routeBContainer);

			routeFinder.setStart(startNode);
			// A null route means the graph found no path between the nodes.
			List<RoutePoint> route = routeFinder.computeRoute(endNode);

			if(route == null) {
				DialogUtils.showAlert(getActivity(), false, LocalizedStrings.getString("floorplan_alert_title_route_calculation"), LocalizedStrings.getString("floorplan_alert_message_route_could_not_be_calculated"));
				return;
			}

			// The exhibitor's own position is added at the start or end, converted to map units
			// with mapScale, so the path reaches the pin. For example, marker x 120 with mapScale
			// 2.5 gives "300".
			if (startMarker != null)
				route.add(0, new RoutePoint(startId, mapId, "" + (int)(startMarker.x * mapScale), "" + (int)(startMarker.y * mapScale)));
			if (endMarker != null)
				route.add(new RoutePoint(endId, mapId, "" + (int)(endMarker.x * mapScale), "" + (int)(endMarker.y * mapScale)));

			pathDrawer.setPath(route, mapId);

			// Without a start pin, an arrow is drawn at the first route point on this map, tagged
			// with the previous point's map, where the route comes from.
			if (startMarker == null) {
				for (int i = 0, l = route.size(); i < l; i++) {
					RoutePoint node = route.get(i);

					if (node.mapId.equals(mapId)) {
						new RouteSegment(this, node.x, node.y, mapScale, route.get(i - 1).mapId, eventId, startId, endId)
							.draw(routeAContainer, arrowBitmap, imageMatrix);

						break;
					}
				}
			} else {
				startMarker.draw(routeAContainer, startPinBitmap, imageMatrix);
			}

			// Mirror of the start case: an arrow at the last point on this map, tagged with the
			// map of the following point.
			if (endMarker == null) {
				for (int i = route.size() - 1; i >= 0; i--) {
					RoutePoint node = route.get(i);

					if (node.mapId.equals(mapId)) {
						new RouteSegment(this, node.x, node.y, mapScale, route.get(i + 1).mapId, eventId, startId, endId)
							.draw(routeBContainer, arrowBitmap, imageMatrix);

						break;
					}
				}
			} else {
				endMarker.draw(routeBContainer, endPinBitmap, imageMatrix);
			}
		} else {
			// goto other map
			SessionDialog.OnActionListener onGoActionListener = new SessionDialog.OnActionListener(){
				@Override
				public void onAction(View v, SessionDialog dialog) {
					dialog.dismiss();
					awaitingPicker = false;
					floorPlanView.setImageDrawable(null);

					Intent i = new Intent();
					i.putExtra("eventid", eventId);
					i.putExtra("mapid", startNode.mapId);
					i.putExtra("startId", startId);
					i.putExtra("endId", endId);

					i.putExtra("doNotRemoveSelection", true);

					Navigator.openWithTitle(getActivity(), i, Navigator.FLOORPLAN, Database.getRow("map", "id", startNode.mapId).getString("title"));
				}
			};

			DialogUtils.showConfirmDialog(
				getActivity(),
				false,
				"",
				String.format(LocalizedStrings.getString("floorplan_alert_message_go_to_android"), Database.getRow("map", "id", startNode.mapId).getString("title")),
				LocalizedStrings.getString("general_alert_button_ok"),
				LocalizedStrings.getString("general_alert_button_cancel"),
				onGoActionListener,
				null);
		}
	}

	/**
	 * Returns one of the nine matrix entries, falling back to the view's own matrix when none has
	 * been recorded yet.
	 */
	private float getMatrixValue(int index) {
		float[] values = new float[9];

		if (imageMatrix == null) {
			imageMatrix = floorPlanView.getImageMatrix();
		}

		imageMatrix.getValues(values);

		return values[index];
	}

	/**
	 * Each MapMarker tag is released before its views are removed.
	 */
	private void clearMarkers(ViewGroup container) {
		for (int i = 0, l = container.getChildCount(); i < l; i++) {
			View child = container.getChildAt(i);
			if (child != null && child.getTag() != null && child.getTag() instanceof MapMarker) {
				((MapMarker) child.getTag()).release();
			}
		}
		container.removeAllViews();
	}

	private void updateMarkerMatrix(ViewGroup container) {
		for (int i = 0, l = container.getChildCount(); i < l; i++) {
			View child = container.getChildAt(i);
			if (child != null && child.getTag() != null && child.getTag() instanceof MapMarker) {
				MapMarker marker = (MapMarker) child.getTag();
				marker.updateMatrix(imageMatrix);
			}
		}
	}

	/**
	 * getMemoryClass gives the app's heap limit in MB. Below 129, Samsung devices count as low
	 * only below 33 and all others count as low; 64 is low on other makers but not on Samsung.
	 */
	private boolean isLowMemoryDevice() {
			if (lowMemory) return true;

			ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			int memoryClass = activityManager.getMemoryClass();

			if (memoryClass < 129) {
				if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
					lowMemory = memoryClass < 33;
				} else {
					lowMemory = true;
				}
			} else {
				lowMemory = false;
			}

			return lowMemory;
	}

	private void toggleRoutePicker() {
		if (routePicker.getVisibility() == View.VISIBLE) {
			hideRoutePicker();
		} else {
			showRoutePicker();
		}
	}

	/**
	 * The picker is measured at the container's width with unspecified height, so its height is
	 * known before it is shown; it slides up by that height and the navigate button moves up by
	 * the same amount.
	 */
	private void showRoutePicker() {
		if (routePicker.getVisibility() == View.GONE) {
			int width = markersContainer.getMeasuredWidth();
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

			routePicker.measure(widthSpec, heightSpec);
			int height = routePicker.getMeasuredHeight();

			Animation anim = new TranslateAnimation(0, 0, height, 0);
			anim.setDuration(200);

			routePicker.setVisibility(View.VISIBLE);
			routePicker.startAnimation(anim);

			rootView.findViewById(R.id.openNavigate).animate().translationY(-height).setDuration(200);
		}
	}

	/**
	 * Uses the height measured when the picker was shown; visibility turns GONE at once while the
	 * slide-down animation runs.
	 */
	private void hideRoutePicker() {
		if (routePicker.getVisibility() == View.VISIBLE) {
			int height = routePicker.getMeasuredHeight();
			Animation anim = new TranslateAnimation(0, 0, 0, height);
			anim.setDuration(200);
			routePicker.startAnimation(anim);
			routePicker.setVisibility(View.GONE);

			rootView.findViewById(R.id.openNavigate).animate().translationY(0).setDuration(200);
		}
	}

	/**
	 * A failed load (null) falls back to the bundled marker image.
	 */
	private void setNavigationMarker(Bitmap result) {
		if (result == null) {
			markerBitmap = scaleMarkerBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		} else {
			markerBitmap = scaleMarkerBitmap(result);
		}
	}

	/**
	 * awaitingPicker keeps the image during the pause this screen change causes. The map's width
	 * and height must be integer text, since Integer.valueOf throws on "1500.5".
	 */
	private void openLocationPicker(int requestCode) {
		awaitingPicker = true;

		Intent i = new Intent();
		i.putExtra("mapwidth", Integer.valueOf(currentMap.getString("width", "0")));
		i.putExtra("mapheight", Integer.valueOf(currentMap.getString("height", "0")));
		i.putExtra("eventid", eventId);

		Navigator.startForResult(getActivity(), i, Navigator.EXHIBITOR_PICKER, "", requestCode);
	}

	private Bitmap scaleMarkerBitmap(Bitmap bmp) {
		return scaleBitmapToFit(bmp, 30, 20);
	}

	/**
	 * Scales with one factor so the bitmap fits the box with its aspect ratio kept. At density 2 a
	 * marker box is 40 by 60 px; a 100 by 300 bitmap is narrower in ratio, so it scales by 60/300
	 * to 20 by 60.
	 */
	private Bitmap scaleBitmapToFit(Bitmap bmp, int dpHeight, int dpWidth) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		// The target box is dpWidth wide and dpHeight tall. For a marker, that is 20 dp wide and 30 dp
		// tall.
		int pixelw = DisplayUtils.dpToPx(dpWidth, getActivity());
		int pixelh = DisplayUtils.dpToPx(dpHeight, getActivity());

		float scaleFactor;
		if ((double) width / height < (double) pixelw / pixelh) {
			scaleFactor = (float) ((double) pixelh / height);
		} else {
			scaleFactor = (float) ((double) pixelw / width);
		}
		return Bitmap.createScaledBitmap(bmp, (int) (width * scaleFactor), (int) (height * scaleFactor), true);
	}

	/**
	 * Adding 0 to zoomlevel makes SQLite sort it as a number. Levels are percentages, so 250
	 * becomes zoom 2.5.
	 */
	private void loadZoomSteps() {
        zoomSteps.add(new ZoomStep(1f, currentMap.getString("imageurl")));
        zoomStep = zoomSteps.get(0);

        List<DataRow> steps = Database.queryOrdered("mapv2", "mapid", currentMap.getString("id"), "zoomlevel +0 ASC");
        for (DataRow step: steps) {
            zoomSteps.add(new ZoomStep(Float.valueOf(step.getString("zoomlevel")) / 100, step.getString("imageurl")));
        }
	}

	/**
	 * The event's group named "exhibitorcategories" gives the parent id for the category picker.
	 */
	private void openCategorySearch() {
		Intent i = new Intent();
		i.putExtra("eventid", eventId);
		i.putExtra("callerClazz", Navigator.FLOORPLAN);
		i.putExtra("type", "parentid");

		DataRow row = Database.getRow("groups", "eventid == " + sqlLiteral(eventId) + " AND name", "exhibitorcategories");
		String typeid = row.getString("id");

		i.putExtra("typeid", typeid);
		i.putExtra("mapid", mapId);

		Navigator.openScreen(getActivity(), i, Navigator.CATEGORY_PICKER, LocalizedStrings.getString("floorplan_action_categories"), Navigator.Target.Activity, false);
	}

	/**
	 * Adds to groupContainer without clearing it; rows with both coordinates "0" are unplaced and
	 * skipped.
	 */
	private void showGroupMarkers(String groupId) {
		List<DataRow> items = Database.rawQuery("SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid WHERE exhibitors.mapid == " + sqlLiteral(mapId) + " AND groupid == " + sqlLiteral(groupId) + " AND exhibitors.eventid ==" + sqlLiteral(eventId));

		for (DataRow row : items) {
			if (row.getString("x1", "").equals("0") && row.getString("y1", "").equals("0")) continue;
			MapMarker exhibitorMarker = new MapMarker(this, row, "x1", "y1", "name", mapScale);
			exhibitorMarker.draw(groupContainer, markerBitmap, imageMatrix);
		}
	}

	/**
	 * Feeds the argument ids through onActivityResult as if picked, start first, then end, then
	 * opens the picker and computes the route. The same intent is reused with its id overwritten.
	 */
	private void restoreRouteFromArgs() {
		Bundle arguments = getArguments();

		if(arguments.containsKey("startId") && arguments.containsKey("endId")) {
			routeFromArgs = true;

			Intent i = new Intent();
			i.putExtra("id", arguments.getString("startId"));
			onActivityResult(101, Activity.RESULT_OK, i);
			i.putExtra("id", arguments.getString("endId"));
			onActivityResult(102, Activity.RESULT_OK, i);

			showRoutePicker();
			navigateRoute();
		}
	}
	
	/**
	 * Uses half the GL maximum texture size; the array keeps 0 when nothing is written. The
	 * fallback is the display height minus 45 dp, less 100 when the event has an ad, but at least
	 * the display width minus 300 in landscape or 120 in portrait. For example, 1920 - 135 = 1785
	 * beats 1080 - 120 = 960, and 1.5 times gives a 2677 px request.
	 */
	private void loadFloorPlanImage() {
		int[] maxSize = new  int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

		int maxImageSize = maxSize[0] / 2;

		if (maxImageSize == 0) {
			maxImageSize = getActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.dpToPx(25 + 20, getActivity());

			boolean hasBanner = Database.count("ad", "eventid", EventState.getInstance().getEventId()) > 0;
			if (hasBanner) maxImageSize -= 100;

			int minimumScreenSize = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				minimumScreenSize -= 300;
			} else {
				minimumScreenSize -= 120;
			}

			if (maxImageSize <= minimumScreenSize) {
				maxImageSize = minimumScreenSize;
			}
		}

		if (isLowMemoryDevice()) maxImageSize = lowMemoryMaxImageSize;

		String imageUrl = currentMap.getString("imageurl");
		int urlwidth = (int) (maxImageSize * 1.5);
		int urlheight = (int) (maxImageSize * 1.5);

		ImageLoader.load(imageUrl, urlwidth, urlheight, this);
	}
	
	/**
	 * Computes the size exactly as loadFloorPlanImage does, but for a zoom step's URL, and keeps
	 * the current view matrix.
	 */
	private void loadFloorPlan(final String url) {
		int[] maxSize = new  int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

		int maxImageSize = maxSize[0] / 2;

		if (maxImageSize == 0) {
			maxImageSize = getActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.dpToPx(25 + 20, getActivity());

			boolean hasBanner = Database.count("ad", "eventid", EventState.getInstance().getEventId()) > 0;
			if (hasBanner) maxImageSize -= 100;

			int minimumScreenSize = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				minimumScreenSize -= 300;
			} else {
				minimumScreenSize -= 120;
			}

			if (maxImageSize <= minimumScreenSize) {
				maxImageSize = minimumScreenSize;
			}
		}

		if (isLowMemoryDevice()) maxImageSize = lowMemoryMaxImageSize;

		int urlwidth = (int) (maxImageSize * 1.5);
		int urlheight = (int) (maxImageSize * 1.5);

		ImageLoader.load(url, urlwidth, urlheight, new OnBitmapLoadedListener() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				if (bitmap == null) return;

				// A copy of the current matrix keeps the view at the same pan and zoom while the
				// image is swapped.
				Matrix matrix = new Matrix(imageMatrix);
				floorPlanView.setImageDrawable(new BitmapDrawableWrapper(bitmap), false, matrix, -1);
				pathDrawer.setMatrix(imageMatrix);

				// Matrix updates resume from here on.
				pendingRedraw = false;

				if (pendingGroupRows != null) {
					ArrayList<String> groupIds = new ArrayList<String>();

					for(DataRow groupRow : pendingGroupRows) {
						showGroupMarkers(groupRow.getString("id"));
						groupIds.add(groupRow.getString("id"));
					}

					showSelectedGroups(groupIds);

					pendingGroupRows = null;
				}
			}
		});
	}

	/**
	 * Records the ids, even null or empty, then joins them as escaped literals, such as "'1','2'".
	 * For each loaded group marker it counts the selected groups' exhibitors on the marker's map
	 * and draws a badge when the count is above zero.
	 */
	private void showSelectedGroups(ArrayList<String> groupIds) {
		selectedGroupIds = groupIds;

		if (groupIds == null || groupIds.size() == 0) return;

		String groupIdsString = "";

		for (String groupId: groupIds) {
			if (groupIdsString.length() > 0) {
				groupIdsString += ",";
			}

			groupIdsString += sqlLiteral(groupId);
		}

		for (MapMarker marker: mapMarkers) {
			if (!(marker instanceof GroupMarker)) continue;
			GroupMarker groupMarker = (GroupMarker)marker;

			DataRow row = Database.rawQuery(
					String.format(
							"SELECT COUNT(exhibitors.id) AS count FROM exhibitors INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == exhibitors.id WHERE exhibitors.mapid = '%1$s' AND groupitems.groupid IN (%2$s)",
							groupMarker.mapId,
							groupIdsString
					)
			).get(0);

			int count = Integer.parseInt(row.getString("count"));
			if (count == 0) continue;

			// The badge gets the group marker's coordinates times mapScale.
			new CountMarker(this, groupMarker.x * mapScale, groupMarker.y * mapScale, mapScale, count).draw(groupContainer, null, imageMatrix);
		}
	}

    private void selectMarkerAt(float x, float y) {
    	float scale = getMatrixValue(Matrix.MSCALE_X);
        float translateX = getMatrixValue(Matrix.MTRANS_X);
        float translateY = getMatrixValue(Matrix.MTRANS_Y);

    	// Converts view coordinates to image coordinates with the inverse matrix. With scale 2 and
    	// translation 100, a tap at 300 maps to 100.
    	x = (x - translateX) / scale;
    	y = (y - translateY) / scale;

		MapMarker markerHit = null;
		float distance = Float.MAX_VALUE;

		// Picks the nearest of all loaded markers with no distance limit, so any tap selects one
		// when the list is not empty.
		for (MapMarker marker : mapMarkers) {
			if (markerHit == null) {
				distance = marker.distanceTo(x, y);
				markerHit = marker;
			} else {
				float newDistance = marker.distanceTo(x, y);

				if (newDistance < distance) {
					markerHit = marker;
					distance = newDistance;
				}
			}
		}

		if (markerHit != null) {
            boolean isgroup = markerHit instanceof GroupMarker;

            // A group marker takes the current selection; any other marker is selected, shown
            // alone and centred.
            if (isgroup) {
                GroupMarker groupMarker = (GroupMarker) markerHit;
                groupMarker.applyGroups(selectedGroupIds);
            } else {
                markerHit.select();
            }

            if (!isgroup) {
                showMarker(markerHit);
                centerOnMarker(markerHit);
            }
		}
    }

    /**
     * Wraps the value in single quotes and doubles inner quotes, so O'Hare becomes 'O''Hare';
     * String.valueOf turns null into the text null.
     */
    private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Last list given to showSelectedGroups, read again when the markers finish loading.
     */
    private ArrayList<String> selectedGroupIds;
    /**
     * When not null, these rows are drawn and cleared by the loadFloorPlan callback.
     */
    private List<DataRow> pendingGroupRows;

}
