/*
 * Maps a category, a subtype and a zoom level to an Android drawable resource id through one
 * static, stateless nested switch. Each category case tests the subtype and a zoom threshold or
 * range; a combination that matches no rule keeps the initial 0. Where a case has two consecutive
 * blocks, their subtypes do not overlap, so at most one assignment applies per call.
 */
package com.talbefen.render;

import net.norlalix.R;

public class PointRenderer {
	// Picks the point icon for a category and subtype at the given zoom; 0 means no icon
	public static int getPointBitmap(int curZoom,int cat, int subType) {
		int resId = 0;
		switch (cat) {
		case 1:
			// At exactly zoom 16 subtype 38 still gets 0, because its inner test needs more than
			// 16.
			if(curZoom>=16)
			{
				if(subType==38)					
				{
					if(curZoom>16)
						resId = R.drawable.mot_shield2;
				}
				else if(subType==40)
				{
					// Subtype 40 switches icon with zoom: 16 gives h_danger, and 17 or more gives
					// h_cliff2.
					if(curZoom==16)
						resId = R.drawable.h_danger;
					else
						resId = R.drawable.h_cliff2;
				}
				else if(subType==23)	
				{
					resId = R.drawable.mot_shield3 ;
				}
			}
			// Tested outside the zoom-16 block, so subtype 35 shows from zoom 15; at 15 the block
			// above is skipped entirely.
			if(subType==35)
			{
				if(curZoom>=15)
				{
					resId = R.drawable.h_postoffice ;
				}
			}
			break;
		case 2:
			// Thresholds differ per subtype: 21 from zoom 15, 22 and 26 from zoom 16.
			if(subType==21)
			{
				if(curZoom>=15 )
					resId = R.drawable.h_liftgate;				
			}
			else if(subType==22)
			{
				if(curZoom>=16 )
					resId = R.drawable.h_parking;
			}
			else if(subType==26)
			{
				if(curZoom>=16)
				{
					resId = R.drawable.h_cinema;
				}
			}
			break;
		case 3:
			if(subType==8)
			{
				// Strictly greater than 14, so the icon appears from zoom 15.
				if(curZoom>14)
				{
					resId = R.drawable.h_pharmacy;
				}
			}
			break;
		case 4:
			if(subType==13)
			{
				// Subtype 13 changes icon as zoom rises: 12 gives h_mast, 13 or 14 gives
				// h_windmill, 15 or more gives h_vineyard; below 12 it returns 0.
				if(curZoom==12)
				{
					resId = R.drawable.h_mast;
				}
				else if(curZoom==13 || curZoom==14)
				{
					resId = R.drawable.h_windmill;
				}
				else if(curZoom>=15)
				{
					resId = R.drawable.h_vineyard;
				}
			}
			else if(subType==22 || subType==23)
			{
				// Same progression shifted up one level: nothing at 12, h_mast at 13 or 14,
				// h_windmill from 15.
				if(curZoom==13 || curZoom==14)
				{
					resId = R.drawable.h_mast;
				}
				else if(curZoom>=15)
				{
					resId = R.drawable.h_windmill;
				}
			}
			else if(subType==25)
			{
				// Zoom 14 or 15 gives h_museum, and 16 or more gives h_nr.
				if(curZoom==14 || curZoom==15)
					resId = R.drawable.h_museum;
				else if(curZoom>=16)
					resId = R.drawable.h_nr ;
			}
			break;
		case 5:
			if(subType==1)
			{
				// Bounded on both sides, so these icons vanish when zooming in: subtype 1 is shown
				// only at 10–14, subtype 10 only at 9–13.
				if(curZoom>=10 && curZoom<=14)
					resId = R.drawable.h_cable_car;
			}
			else if(subType==10)
			{
				if(curZoom>=9 && curZoom<=13)
				{
					resId = R.drawable.h_cafe;
				}
			}
			break;
		case 6:
			if(subType==7)
			{
				if(curZoom==13 || curZoom==14)
				{
					resId = R.drawable.h_mast;
				}
				else if(curZoom>=15)
				{
					resId = R.drawable.h_windmill;
				}
			}
			break;
		case 7:
			// One zoom check covers both subtypes here, from zoom 15.
			if(curZoom>14)
			{
				if(subType==1)
				{
					resId = R.drawable.h_shop_bakery;
				}
				else if(subType==7)
				{
					resId = R.drawable.h_shop_butcher;
				}
			}
			break;
		case 8:
			// Subtype 17 shows from zoom 15; subtypes 25 and 27 need 16.
			if(subType==25)
			{
				if(curZoom>=16 )
				{
					resId = R.drawable.mot_shield1;
				}
			}
			else if(subType==17)
			{
				if(curZoom>=15)
				{
					resId = R.drawable.h_peak;
				}
			}
			else if(subType==27)
			{
				if(curZoom>=16)
				{
					resId = R.drawable.mot_shield8;
				}
			}
			break;
		case 11:
			// Two independent blocks with disjoint subtypes: this one applies from zoom 16, the
			// next from 17; e.g. subtype 16 at zoom 16 returns 0, at zoom 17 h_tower_water.
			if(curZoom>15)
			{
				switch (subType) {
				case 53:
				case 17:
					resId = R.drawable.h_halt;
					break;
				case 65:
				case 27:
					resId = R.drawable.h_tree;
					break;
				case 13:
					resId = R.drawable.h_toilets;
					break;
				case 31:
					resId = R.drawable.h_transport_ford;
					break;
				}
			}
			if(curZoom>16)
			{
				switch (subType) {
				case 16:
					resId = R.drawable.h_tower_water;
					break;
				case 20:
					resId = R.drawable.h_traffic_light;
					break;
				case 42:
					resId = R.drawable.h_telephone;
					break;
				case 48:
					resId = R.drawable.h_theatre;
					break;
				}
			}
			break;
		case 12:
			// Both subtypes need zoom 16 or more.
			if(curZoom>15)
			{				
				if(subType==10)
				{
					resId = R.drawable.h_hotel;
				}
				else if(subType==7)
				{
					resId = R.drawable.h_tree2;
				}
			}
			break;
		case 13:
			if(curZoom>15)
			{
				// Several subtypes share one icon through fall-through, e.g. 4 and 6 both give
				// h_fast_food.
				switch (subType) {
				case 17:
					resId = R.drawable.mot_shield6;
					break;
				case 4:
				case 6:
					resId = R.drawable.h_fast_food;
					break;
				case 15:
					resId = R.drawable.h_power_wind;
					break;
				case 9:
					resId = R.drawable.h_camp_site;
					break;
				case 5:
					resId = R.drawable.h_food_drinkingtap;
					break;
				case 14:
				case 12:
					resId = R.drawable.h_mini_round;
					break;
				case 10:
				case 11:
					resId = R.drawable.h_marsh;
					break;
				case 13:
					resId = R.drawable.h_mud;
					break;
				}
			}
			break;
		case 14:
			if(curZoom>15)
			{
				// Any subtype other than 6 gets mot_shield6 here from zoom 16, unlike other
				// categories where an unlisted subtype returns 0.
				if(subType==6)
				{
					resId = R.drawable.h_postbox;
				}
				else
				{
					resId = R.drawable.mot_shield6;
				}
			}
			break;
		case 17:
			if(subType==13)
			{
				// Subtype 13 is visible earliest in this category, from zoom 11.
				if(curZoom>10)
				{
					resId = R.drawable.h_recycling;
				}
			}
			else if(subType==3)
			{
				if(curZoom>14)
				{
					resId = R.drawable.h_forest;
				}
			}
			else if(subType==17)
			{
				if(curZoom>=14)
				{
					resId = R.drawable.h_view_point;
				}
			}
			else if(subType==19)
			{
				// Zoom 16 gives mot_shield4 and 17 or more gives mot_shield5; below 16 nothing.
				if(curZoom==16)
				{
					resId = R.drawable.mot_shield4;
				}
				else if (curZoom>=17) 
				{
					resId = R.drawable.mot_shield5;
				}
			}
			break;
		case 18:
			if(curZoom>15)
			{							
				// Every listed subtype needs zoom 16 or more; 6 and 7 share h_cave_entrance.
				switch (subType) {
				case 1:
					resId = R.drawable.h_sosphone;
					break;
				case 5:
					resId = R.drawable.h_shop_convenience;
					break;
				case 4:
					resId = R.drawable.h_hostel;
					break;
				case 8:
					resId = R.drawable.h_level_crossing;
					break;
				case 2:
					resId = R.drawable.h_embassy;
					break;
				case 6:
				case 7:
					resId = R.drawable.h_cave_entrance;
					break;
				}
			}
			break;
		case 19:
			if(curZoom>15)
			{
				// Subtypes 2 and 3 share h_spring; all need zoom 16 or more.
				if(subType==2 || subType==3)
				{
					resId = R.drawable.h_spring;
				}
				else if(subType==4) 
				{
					resId = R.drawable.h_orchard;
				}
			}
			break;
		
		case 20:
			// Thresholds vary: subtypes 1 and 2 from 15, 4 from 14, 17 from 17, 20 from 16, 18
			// from 15.
			if(subType==1 || subType==2)
			{
				if(curZoom>14)
					resId = R.drawable.h_quarry2;
			}
			else if(subType==4)
			{
				if(curZoom>13)
					resId = R.drawable.h_library;
			}
			else if(subType==17)
			{
				if(curZoom>=17)
					resId = R.drawable.h_shop_supermarket;
			}
			else if(subType==20)
			{
				if(curZoom>=16)
					resId = R.drawable.h_firestation;
			}
			else if(subType==18)
			{
				if(curZoom>14)
					resId = R.drawable.h_cliff;
			}
			break;
		case 21:
			if(subType==1)
			{
				// Subtype 1 needs zoom 17, subtype 2 zoom 16.
				if(curZoom>16)
					resId = R.drawable.h_car_share;
			}
			else if(subType==2)
			{
				if(curZoom>15)
					resId = R.drawable.h_caravan_park;
			}
			break;
		case 22:
			if(subType==1)
			{
				// Subtype 1 needs zoom 16, while subtype 2 already shows at 15.
				if(curZoom>15)
					resId = R.drawable.h_rental_bicycle;
			}
			else if(subType==2)
			{
				if(curZoom>=15)
				{
					resId = R.drawable.h_memorial;
				}
			}
			break;
		case 23:							
			// Both subtypes share the zoom-15 check.
			if(curZoom>=15)
			{
				if(subType==3)
					resId = R.drawable.h_gate2;
				else if(subType==9)
					resId = R.drawable.icon;
			}
			break;
		case 24:
			// This block needs zoom 17; the next covers only subtypes 26 and 13, which are absent
			// here, from zoom 16.
			if(curZoom>16)
			{
				switch (subType) {
				case 16:
					resId = R.drawable.h_station_small;
					break;
				case 15:
					resId = R.drawable.h_shop_hairdresser;
					break;
				case 12:
					resId = R.drawable.h_shelter;
					break;
				case 10:
					resId = R.drawable.h_school;
					break;
				case 18:
					resId = R.drawable.map;
					break;
				case 11:
					resId = R.drawable.h_scrub;
					break;
				case 17:
					resId = R.drawable.h_zoo;
					break;
				case 8:
					resId = R.drawable.h_lock_gate;
					break;
				case 7:
					resId = R.drawable.h_hospital;
					break;
				}
			}
			if(curZoom>=16)
			{
				if(subType==26)
				{
					resId = R.drawable.h_restaurant;							
				}
				else if(subType==13)
				{
					resId = R.drawable.h_shop_clothes;							
				}
			}
			break;
		// Categories 9, 10, 15, 16 and any value outside 1–24 return 0.
		default:
			break;
		}			
		return resId;
	}
}
