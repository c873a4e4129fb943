/*
 * Maps exact source-text strings to Android string resource ids, and at display time resolves a
 * string through whatever Resources object other code has stored in the shared static field. The
 * map is filled once in the static initializer and only read afterwards. lookup returns the
 * resource text when both the key is mapped and resources is set, and otherwise returns the key
 * unchanged. format calls lookup first and then replaces numbered {n} markers in the resolved text
 * with its arguments. Until resources is assigned, every call yields the source key.
 */
package app.binary;

import android.content.res.Resources;

import com.m1i.lli.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Korean UI text registry. Runtime code still references the original Korean strings, but display
 * resolves translations from the active resources and falls back to the source text on lookup miss.
 */
public abstract class UiStrings {
  /**
   * Shared by every caller and read without locking; volatile makes a new assignment from one
   * thread visible to lookups on other threads. It stays null until other code assigns it, and
   * while it is null lookup returns each key unchanged. Assigning a different Resources object
   * changes the result of all later lookups without rebuilding the map, because the map holds only
   * ids.
   */
  public static volatile Resources resources;

  /**
   * Keys are matched with String.equals, so a caller's text must match character for character,
   * including spaces, punctuation and trailing newlines. The shown code writes to the map only
   * inside the static initializer below. If a key were put twice, the later id would replace the
   * earlier one without any warning. Values are resource ids, not text, so one map serves every
   * language the resources provide.
   */
  public static final HashMap<String, Integer> keyToResId = new HashMap<String, Integer>();
  static {
    // Each entry pairs a literal display string with an id from the generated R class. A key with
    // no entry is not an error: lookup hands the key back as the displayed text.
    keyToResId.put("레이 Mini", R.string.ui_mini_brand);
    keyToResId.put("열기", R.string.ui_open);
    keyToResId.put("레이 아이콘", R.string.ui_brand_icon);
    keyToResId.put("데미지", R.string.ui_damage);
    keyToResId.put("시간", R.string.ui_time);
    keyToResId.put("치명", R.string.ui_critical);
    keyToResId.put("추가", R.string.ui_additional);
    keyToResId.put("강타", R.string.ui_heavy);
    keyToResId.put("연타", R.string.ui_multi);
    keyToResId.put("각성", R.string.ui_awakening);
    // Spacing variants are separate keys because lookup does no normalisation. This spaced form,
    // the unspaced form further down and the shortened form each map to their own id, and a
    // caller's spelling picks which one applies.
    keyToResId.put("총 데미지", R.string.ui_total_damage);
    keyToResId.put("몹 정보", R.string.ui_monster_info);
    // The trailing " -" is part of the key, so this entry is distinct from any bare label. A
    // caller has to pass exactly this combined text to get the mapped resource.
    keyToResId.put("체력 -", R.string.ui_health_empty);
    keyToResId.put("브레이크 -", R.string.ui_break_empty);
    keyToResId.put("통계 시작", R.string.ui_stats_start);
    keyToResId.put("초기화", R.string.ui_reset);
    // Fixed labels that contain a number match only as a whole literal. A caller that builds a
    // similar string from a number at run time misses this entry and gets its own text back.
    keyToResId.put("2분", R.string.ui_two_minutes);
    keyToResId.put("버튼 숨기기", R.string.ui_hide_buttons);
    keyToResId.put("전체 접기", R.string.ui_collapse_all);
    keyToResId.put("미니맵", R.string.ui_minimap);
    keyToResId.put("숨기기", R.string.ui_hide);
    keyToResId.put("접기", R.string.ui_collapse);
    keyToResId.put("핀", R.string.ui_pin);
    keyToResId.put("버프", R.string.ui_buff);
    keyToResId.put("캡쳐 시작", R.string.ui_capture_start);
    keyToResId.put("준비됨", R.string.ui_ready);
    keyToResId.put("현재 상태", R.string.ui_current_status);
    keyToResId.put("서버", R.string.ui_server);
    keyToResId.put("캐릭터", R.string.ui_character);
    keyToResId.put("맵", R.string.ui_map);
    keyToResId.put("세션", R.string.ui_session);
    keyToResId.put("조작", R.string.ui_controls);
    keyToResId.put("파티 공유", R.string.ui_party_share);
    keyToResId.put("2분 측정", R.string.ui_measure_two_minutes);
    keyToResId.put("전투 통계", R.string.ui_combat_stats);
    keyToResId.put("기기에 저장", R.string.ui_save_local);
    keyToResId.put("웹 업로드", R.string.ui_web_upload);
    keyToResId.put("저장 기록", R.string.ui_saved_records);
    keyToResId.put("타깃", R.string.ui_target);
    keyToResId.put("스킬 통계", R.string.ui_skill_stats);
    keyToResId.put("스킬명", R.string.ui_skill_name);
    keyToResId.put("기여", R.string.ui_contribution);
    keyToResId.put("총뎀", R.string.ui_total_damage_short);
    keyToResId.put("버프 통계", R.string.ui_buff_stats);
    keyToResId.put("구글 로그인 필요", R.string.ui_google_required);
    keyToResId.put("구글 로그인", R.string.ui_google_login);
    keyToResId.put("숙제도우미", R.string.ui_homework_helper);
    keyToResId.put("드레스룸·마이홈 웹 업로드", R.string.ui_studio_upload_title);
    // A whole help paragraph is a single key. Changing even one character of the caller's literal,
    // such as a space or a middle dot, makes the lookup miss, and the paragraph then appears
    // untranslated.
    keyToResId.put("착용·보유 패션과 염색, 염색약, 가방·창고 가구를 로그인한 웹 계정에 저장합니다. 본인 마이홈에 입장하면 배치도 포함합니다. 마지막 수신 정보 기준이므로 변경 후 캐릭터 재접속·마이홈 재입장 뒤 업로드해 주세요.", R.string.ui_studio_upload_help);
    keyToResId.put("패션·마이홈 업로드", R.string.ui_studio_upload);
    keyToResId.put("숙제 데이터 없음", R.string.ui_homework_empty);
    keyToResId.put("캐릭터 목록", R.string.ui_character_list);
    keyToResId.put("숙제 항목", R.string.ui_homework_items);
    keyToResId.put("일반", R.string.ui_general);
    keyToResId.put("표시/소리", R.string.ui_display_sound);
    keyToResId.put("가공", R.string.ui_processing);
    keyToResId.put("키워드", R.string.ui_keyword);
    keyToResId.put("디코", R.string.ui_discord_short);
    keyToResId.put("알림 기능 사용", R.string.ui_notifications_enable);
    keyToResId.put("알림 항목", R.string.ui_notification_items);
    keyToResId.put("파티 초대", R.string.ui_party_invite);
    keyToResId.put("귓속말", R.string.ui_whisper);
    keyToResId.put("클리어", R.string.ui_clear);
    keyToResId.put("가공 완료", R.string.ui_processing_done);
    keyToResId.put("소울스트림 완료", R.string.ui_soulstream_done);
    keyToResId.put("채집 완료", R.string.ui_gathering_done);
    keyToResId.put("스텔라픽 알림", R.string.ui_stella_notice);
    keyToResId.put("황금 고양이 상인 등장", R.string.ui_golden_cat_spawn);
    keyToResId.put("키워드 알림", R.string.ui_keyword_notice);
    keyToResId.put("알림 개별 지정", R.string.ui_notification_individual);
    keyToResId.put("표시 시간", R.string.ui_display_duration);
    // This key matches only the literal "4초". Durations built from a number use the "{0}초" entry
    // through format instead.
    keyToResId.put("4초", R.string.ui_four_seconds);
    keyToResId.put("위치", R.string.ui_position);
    keyToResId.put("크기", R.string.ui_size);
    keyToResId.put("배경", R.string.ui_background);
    keyToResId.put("글자", R.string.ui_text);
    keyToResId.put("알림음", R.string.ui_notification_sound);
    keyToResId.put("커스텀", R.string.ui_custom);
    keyToResId.put("선택 안 됨", R.string.ui_not_selected);
    keyToResId.put("파일 선택", R.string.ui_choose_file);
    keyToResId.put("볼륨", R.string.ui_volume);
    keyToResId.put("테스트 알림", R.string.ui_test_notice);
    keyToResId.put("가공 알림", R.string.ui_processing_notice);
    keyToResId.put("가공 조건", R.string.ui_processing_condition);
    keyToResId.put("디스코드", R.string.ui_discord);
    keyToResId.put("디스코드 DM 알림", R.string.ui_discord_dm);
    keyToResId.put("오버레이", R.string.ui_overlay);
    keyToResId.put("DPS 켜기", R.string.ui_dps_enable);
    keyToResId.put("DPS 설정", R.string.ui_dps_settings);
    keyToResId.put("버프 켜기", R.string.ui_buff_enable);
    keyToResId.put("버프 설정", R.string.ui_buff_settings);
    keyToResId.put("미니맵 켜기", R.string.ui_minimap_enable);
    keyToResId.put("미니맵 설정", R.string.ui_minimap_settings);
    keyToResId.put("앱", R.string.ui_app);
    keyToResId.put("앱 종료", R.string.ui_exit_app);
    keyToResId.put("닫기", R.string.ui_close);
    keyToResId.put("취소", R.string.ui_cancel);
    keyToResId.put("확인", R.string.ui_confirm);
    keyToResId.put("적용", R.string.ui_apply);
    keyToResId.put("저장", R.string.ui_save);
    keyToResId.put("삭제", R.string.ui_delete);
    keyToResId.put("업로드", R.string.ui_upload);
    keyToResId.put("펼치기", R.string.ui_expand);
    keyToResId.put("완료", R.string.ui_done);
    keyToResId.put("대기", R.string.ui_waiting);
    keyToResId.put("켜짐", R.string.ui_on);
    keyToResId.put("꺼짐", R.string.ui_off);
    keyToResId.put("전체", R.string.ui_all);
    keyToResId.put("개별", R.string.ui_individual);
    keyToResId.put("선택됨", R.string.ui_selected);
    keyToResId.put("등록됨", R.string.ui_registered);
    keyToResId.put("미등록", R.string.ui_not_registered);
    keyToResId.put("캡쳐 중지", R.string.ui_capture_stop);
    keyToResId.put("통계 중지", R.string.ui_stats_stop);
    keyToResId.put("파티 공유 켜기", R.string.ui_party_share_on);
    keyToResId.put("파티 공유 끄기", R.string.ui_party_share_off);
    keyToResId.put("DPS 끄기", R.string.ui_dps_disable);
    keyToResId.put("버프 끄기", R.string.ui_buff_disable);
    keyToResId.put("미니맵 끄기", R.string.ui_minimap_disable);
    keyToResId.put("버프창 켜기", R.string.ui_buff_window_on);
    keyToResId.put("버프창 끄기", R.string.ui_buff_window_off);
    // These keys end with three ASCII periods. A caller that writes a single ellipsis character
    // instead would not match and would get its own text back.
    keyToResId.put("업로드 중...", R.string.ui_uploading);
    keyToResId.put("계정 확인 중...", R.string.ui_account_checking);
    keyToResId.put("처리 중...", R.string.ui_processing_busy);
    keyToResId.put("로그아웃", R.string.ui_logout);
    keyToResId.put("모비레이 계정", R.string.ui_mobilay_account);
    keyToResId.put("로그인 필요", R.string.ui_login_required);
    keyToResId.put("캐릭터 없음", R.string.ui_no_character);
    keyToResId.put("표시할 숙제 항목이 없습니다.", R.string.ui_no_tasks);
    keyToResId.put("이 캐릭터에 표시할 숙제 항목이 없습니다.", R.string.ui_no_character_tasks);
    keyToResId.put("숙제 탭 진입 또는 위에서 당겨 데이터를 불러오세요.", R.string.ui_homework_pull_help);
    keyToResId.put("PC나 모바일에서 캐릭터 접속 후 동기화가 필요합니다.", R.string.ui_homework_sync_help);
    keyToResId.put("교환 항목", R.string.ui_exchange_item);
    keyToResId.put("물물교환", R.string.ui_barter);
    keyToResId.put("교환 완료", R.string.ui_exchange_done);
    keyToResId.put("은동전", R.string.ui_silver_coin);
    keyToResId.put("마족 공물", R.string.ui_tribute);
    keyToResId.put("골드", R.string.ui_gold);
    keyToResId.put("마물 퇴치 증표", R.string.ui_kill_token);
    keyToResId.put("펫 먹이", R.string.ui_pet_food);
    keyToResId.put("데카", R.string.ui_deca);
    keyToResId.put("소울 구매", R.string.ui_soul_purchase);
    keyToResId.put("일일 미션", R.string.ui_daily_mission);
    keyToResId.put("주간 미션", R.string.ui_weekly_mission);
    keyToResId.put("요일 던전", R.string.ui_weekday_dungeon);
    keyToResId.put("일일 아르바이트", R.string.ui_daily_job);
    keyToResId.put("주간 아르바이트", R.string.ui_weekly_job);
    keyToResId.put("길드 미션", R.string.ui_guild_mission);
    keyToResId.put("검은 구멍", R.string.ui_black_hole);
    keyToResId.put("소환 결계", R.string.ui_summon_barrier);
    keyToResId.put("뱅가드 브리치", R.string.ui_vanguard);
    keyToResId.put("필드 보스", R.string.ui_field_boss);
    keyToResId.put("어비스", R.string.ui_abyss);
    keyToResId.put("레이드", R.string.ui_raid);
    keyToResId.put("숙제", R.string.ui_homework);
    keyToResId.put("캡쳐시작시 자동 켜지기", R.string.ui_auto_start);
    keyToResId.put("컴팩트 모드", R.string.ui_compact);
    keyToResId.put("바깥 배경 투명도", R.string.ui_outer_opacity);
    keyToResId.put("총데미지", R.string.ui_total_damage_alt);
    keyToResId.put("치명타", R.string.ui_critical_full);
    keyToResId.put("추가타", R.string.ui_additional_full);
    keyToResId.put("몹 체력/피해", R.string.ui_monster_hp_damage);
    keyToResId.put("몹 브레이크", R.string.ui_monster_break);
    keyToResId.put("DPS 오버레이 설정", R.string.ui_dps_overlay_settings);
    keyToResId.put("투명도", R.string.ui_opacity);
    keyToResId.put("미니맵 오버레이 투명도", R.string.ui_minimap_opacity);
    keyToResId.put("지도 투명도", R.string.ui_map_opacity);
    keyToResId.put("표시 기능", R.string.ui_display_options);
    keyToResId.put("유저 중 나만 표시", R.string.ui_self_only);
    keyToResId.put("임프 구슬", R.string.ui_imp_orb);
    keyToResId.put("새 둥지", R.string.ui_bird_nest);
    keyToResId.put("고양이 이벤트", R.string.ui_cat_event);
    keyToResId.put("흩어진 물길 1번방 문양", R.string.ui_waterway_symbols);
    keyToResId.put("흩어진 물길 3번방 틱택토", R.string.ui_waterway_tictactoe);
    keyToResId.put("미니맵 오버레이 설정", R.string.ui_minimap_overlay_settings);
    keyToResId.put("비활성 버프 숨기기", R.string.ui_hide_inactive);
    keyToResId.put("표시 방향", R.string.ui_display_direction);
    keyToResId.put("세로 표시", R.string.ui_vertical);
    keyToResId.put("가로 표시", R.string.ui_horizontal);
    keyToResId.put("버프 1줄 높이", R.string.ui_buff_row_height);
    keyToResId.put("1줄당 표시 버프", R.string.ui_buff_per_row);
    keyToResId.put("가로 한칸당 너비", R.string.ui_horizontal_cell_width);
    keyToResId.put("가로 표시 줄 수", R.string.ui_horizontal_rows);
    keyToResId.put("버프 오버레이 설정", R.string.ui_buff_overlay_settings);
    // Unit words are separate one-character keys, so a caller can look up the unit on its own and
    // join it to a number. Because the match is exact, "개" on its own and text that merely
    // contains "개" resolve independently.
    keyToResId.put("개", R.string.ui_items_unit);
    keyToResId.put("줄", R.string.ui_lines_unit);
    keyToResId.put("파일 선택 대기", R.string.ui_file_waiting);
    keyToResId.put("항목별 설정", R.string.ui_per_item_settings);
    keyToResId.put("알림 종류", R.string.ui_notification_type);
    keyToResId.put("전역 옵션 사용", R.string.ui_use_global);
    keyToResId.put("개별 옵션 사용", R.string.ui_use_individual);
    keyToResId.put("전역 옵션 사용을 끄면 이 알림에만 아래 표시/소리 설정이 적용됩니다.", R.string.ui_global_help);
    keyToResId.put("이 알림은 아래 개별 표시/소리 설정을 사용합니다.", R.string.ui_individual_help);
    keyToResId.put("표시 시간(초)", R.string.ui_duration_seconds);
    keyToResId.put("알림 크기", R.string.ui_notification_size);
    keyToResId.put("배경 투명도", R.string.ui_background_opacity);
    keyToResId.put("글자 투명도", R.string.ui_text_opacity);
    keyToResId.put("표시 위치", R.string.ui_display_position);
    keyToResId.put("소리 재생", R.string.ui_play_sound);
    keyToResId.put("알림 소리", R.string.ui_notification_sound_alt);
    keyToResId.put("소리 볼륨", R.string.ui_sound_volume);
    keyToResId.put("공통 파일 사용 가능", R.string.ui_common_file_available);
    keyToResId.put("커스텀 소리 파일", R.string.ui_custom_sound_file);
    keyToResId.put("전역 옵션으로 초기화", R.string.ui_reset_global);
    keyToResId.put("테스트", R.string.ui_test);
    keyToResId.put("전체 설정", R.string.ui_global_settings);
    keyToResId.put("개별 설정", R.string.ui_individual_settings);
    keyToResId.put("디스코드 항목", R.string.ui_discord_items);
    keyToResId.put("월드", R.string.ui_world);
    keyToResId.put("지역", R.string.ui_region_chat);
    keyToResId.put("길드", R.string.ui_guild);
    keyToResId.put("채팅", R.string.ui_chat);
    keyToResId.put("대상 채팅", R.string.ui_target_chat);
    keyToResId.put("대상 서버", R.string.ui_target_server);
    keyToResId.put("등록된 키워드", R.string.ui_registered_keywords);
    keyToResId.put("등록된 키워드 없음", R.string.ui_no_keywords);
    keyToResId.put("추가/수정", R.string.ui_add_edit);
    keyToResId.put("키워드를 입력", R.string.ui_enter_keyword);
    keyToResId.put("대상 서버를 선택", R.string.ui_select_target_server);
    keyToResId.put("선택 삭제", R.string.ui_delete_selected);
    keyToResId.put("이벤트별 표시/소리", R.string.ui_event_display_sound);
    keyToResId.put("항목", R.string.ui_item);
    keyToResId.put("공통 설정 사용", R.string.ui_common_settings);
    keyToResId.put("소리", R.string.ui_sound);
    keyToResId.put("알림음 미리듣기", R.string.ui_sound_preview);
    keyToResId.put("커스텀 파일 선택", R.string.ui_choose_custom_file);
    keyToResId.put("파일 선택됨", R.string.ui_file_selected);
    keyToResId.put("업데이트 필요", R.string.ui_update_required);
    keyToResId.put("다운로드", R.string.ui_download);
    keyToResId.put("스킬", R.string.ui_skill);
    keyToResId.put("기여도", R.string.ui_contribution_full);
    keyToResId.put("스킬 상세", R.string.ui_skill_details);
    keyToResId.put("이름 없는 버프", R.string.ui_unnamed_buff);
    keyToResId.put("감지된 버프가 없습니다.", R.string.ui_no_detected_buffs);
    keyToResId.put("자동 감지", R.string.ui_auto_detect);
    keyToResId.put("감지된 버프 추가", R.string.ui_add_detected_buff);
    keyToResId.put("버프를 작동시키면 자동 감지되어 추가할 수 있습니다.", R.string.ui_buff_detect_help);
    keyToResId.put("등록 버프만 표시", R.string.ui_registered_only);
    keyToResId.put("등록 + 미등록 표시", R.string.ui_registered_and_other);
    keyToResId.put("표시 방식", R.string.ui_display_mode);
    keyToResId.put("등록 버프 항상 표시", R.string.ui_always_registered);
    keyToResId.put("등록 순서", R.string.ui_registration_order);
    keyToResId.put("등록된 버프가 없습니다.", R.string.ui_no_registered_buff);
    keyToResId.put("표시", R.string.ui_display);
    keyToResId.put("표시명", R.string.ui_display_name);
    keyToResId.put("쿨타임(초)", R.string.ui_cooldown_seconds);
    keyToResId.put("쿨타임 시작 기준", R.string.ui_cooldown_basis);
    keyToResId.put("버프 시작 즉시", R.string.ui_buff_immediate);
    keyToResId.put("버프 종료 후", R.string.ui_buff_after_end);
    // The brackets, '#' and letters inside this key are plain text to both methods. format only
    // rewrites braces that enclose digits, so this label passes through format unchanged.
    keyToResId.put("색상(#RRGGBB)", R.string.ui_color_hex);
    keyToResId.put("현재 캐릭터", R.string.ui_current_character);
    keyToResId.put("버프 등록", R.string.ui_register_buff);
    keyToResId.put("우상단", R.string.ui_top_right);
    keyToResId.put("좌상단", R.string.ui_top_left);
    keyToResId.put("좌하단", R.string.ui_bottom_left);
    keyToResId.put("우하단", R.string.ui_bottom_right);
    keyToResId.put("없음", R.string.ui_none);
    keyToResId.put("아이템마다", R.string.ui_per_item);
    keyToResId.put("전체 제작대", R.string.ui_all_stations);
    keyToResId.put("제작대마다", R.string.ui_per_station);
    keyToResId.put("스텔라픽", R.string.ui_stella_pick);
    keyToResId.put("키워드 채팅", R.string.ui_keyword_chat);
    keyToResId.put("알림", R.string.ui_notice);
    // From here on, many keys contain numbered {n} markers meant for format. lookup returns them
    // with the braces intact. The leading space is part of the key. As an example, with resources
    // unset, format(" 외 {0}개", 3) yields " 외 3개".
    keyToResId.put(" 외 {0}개", R.string.ui_more_items);
    // Markers may appear in any order and more than once. format replaces each occurrence with
    // args at that index, so this key needs three arguments. Called with only two, the "{2}"
    // marker stays in the output as literal text.
    keyToResId.put("{0}  ·  DPS {1}  ·  피해 {2}", R.string.ui_snapshot_summary);
    keyToResId.put("{0} (도트)", R.string.ui_dot_name);
    keyToResId.put("{0} / 주말 {1}", R.string.ui_weekend_remaining);
    keyToResId.put("{0} {1}회", R.string.ui_item_times);
    keyToResId.put("{0} 디스코드 {1}", R.string.ui_discord_state);
    keyToResId.put("{0} 미리듣기: ", R.string.ui_preview_prefix);
    keyToResId.put("{0} 소리 {1}", R.string.ui_sound_state);
    keyToResId.put("{0} 알림 소리: {1}", R.string.ui_event_sound);
    keyToResId.put("{0} 알림 테스트", R.string.ui_event_test);
    keyToResId.put("{0} 알림음 꺼짐", R.string.ui_event_muted);
    keyToResId.put("{0} 업로드 완료 · 마이홈 배치 {1}", R.string.ui_studio_success);
    keyToResId.put("{0} 위치: {1}", R.string.ui_event_position);
    keyToResId.put("{0} 전역 옵션으로 초기화", R.string.ui_event_reset);
    // This key spans several lines through embedded \n characters, and it has to match the
    // caller's text exactly, newlines included. Substitution happens in the resolved resource
    // text. If that text lacks one of {0} to {2}, the matching argument is silently left out.
    // Arguments beyond the highest marker are ignored.
    keyToResId.put("{0} 정보를 {1} 계정에 업로드합니다.\n마이홈 배치: {2}\n마지막으로 수신한 정보를 업로드할까요?", R.string.ui_studio_confirm);
    keyToResId.put("{0} 캐릭터가 속한 계정을 삭제할까요?\n\n이 계정의 숙제 캐릭터가 모두 제거됩니다.", R.string.ui_delete_account_confirm);
    keyToResId.put("{0} 캐릭터를 삭제할까요?\n\n숙제도우미 목록에서 제거됩니다.", R.string.ui_delete_character_confirm);
    keyToResId.put("{0}초", R.string.ui_seconds_value);
    keyToResId.put("{0}회 남음", R.string.ui_remaining_times);
    keyToResId.put("가공 알림 조건: {0}", R.string.ui_processing_condition_value);
    keyToResId.put("구글 로그인 실패: {0}", R.string.ui_login_failed);
    keyToResId.put("글자 {0}%", R.string.ui_text_percent);
    keyToResId.put("남은 숙제 {0}개 / 완료 {1}개", R.string.ui_homework_progress);
    // Arguments go through String.valueOf, so there is no zero padding. As an example, format(this
    // key, 5, 3) gives "다음 회복 5:3". Any padding has to be done before the call.
    keyToResId.put("다음 회복 {0}:{1}", R.string.ui_next_recovery);
    keyToResId.put("배경 {0}%", R.string.ui_background_percent);
    keyToResId.put("버프 {0}개 활성 / 쿨타임 {1}개 / 등록 {2}개", R.string.ui_buff_summary);
    keyToResId.put("볼륨 {0}%", R.string.ui_volume_percent);
    keyToResId.put("브라우저를 열 수 없습니다: {0}", R.string.ui_browser_error);
    keyToResId.put("숙제 데이터 삭제 실패: {0}", R.string.ui_homework_delete_error);
    keyToResId.put("숙제도우미 웹을 열 수 없습니다: {0}", R.string.ui_homework_web_error);
    keyToResId.put("알림 글자 {0}%", R.string.ui_notice_text_percent);
    keyToResId.put("알림 배경 {0}%", R.string.ui_notice_background_percent);
    keyToResId.put("알림 볼륨 {0}%", R.string.ui_notice_volume_percent);
    keyToResId.put("알림 위치: {0}", R.string.ui_notice_position_value);
    keyToResId.put("알림 크기 {0}%", R.string.ui_notice_size_percent);
    keyToResId.put("알림 표시 시간 {0}초", R.string.ui_notice_duration_value);
    keyToResId.put("알림음: {0}", R.string.ui_notice_sound_value);
    keyToResId.put("위치: {0}", R.string.ui_position_value);
    // The same surrounding words with and without the "회" suffix are two different keys, and each
    // needs its own resource id. format treats both alike: the first argument fills {0} and the
    // second fills {1}.
    keyToResId.put("일일 {0} / 주간 {1}", R.string.ui_daily_weekly);
    keyToResId.put("일일 {0}회 / 주간 {1}회", R.string.ui_daily_weekly_times);
    keyToResId.put("저장된 전투 기록 · {0}개", R.string.ui_snapshot_count);
    keyToResId.put("전투 시간 {0}", R.string.ui_battle_time);
    keyToResId.put("총 피해 {0}", R.string.ui_total_damage_value);
    keyToResId.put("캐릭터 {0}", R.string.ui_character_number);
    keyToResId.put("코드 불러오는 중... ({0}/{1})", R.string.ui_loading_attempt);
    keyToResId.put("코드와 설정을 다시 불러오는 중입니다. ({0}/{1})", R.string.ui_loading_retry);
    keyToResId.put("크기 {0}%", R.string.ui_size_percent);
    keyToResId.put("표시 시간: {0}초", R.string.ui_duration_value);
    keyToResId.put("항목: {0}", R.string.ui_item_value);
    // These entries carry java.util.Formatter specifiers rather than {n} markers. format leaves
    // '%' sequences untouched, so the returned text still holds %.1f for String.format to consume.
    // As an example, String.format("%.1f만", 12.34) produces "12.3만".
    keyToResId.put("%.1f만", R.string.ui_number_ten_thousand);
    keyToResId.put("%.1f억", R.string.ui_number_hundred_million);
    keyToResId.put("%.1f초", R.string.ui_seconds_decimal);
    keyToResId.put("(시작하기를 누른 후 맵을 1회 이동한 이후 부터 작동합니다.)", R.string.ui_capture_map_help);
    keyToResId.put("2분 측정 시작", R.string.ui_measure_started);
    keyToResId.put("DPS 오버레이 꺼짐", R.string.ui_dps_off_state);
    keyToResId.put("DPS 오버레이 설정 적용", R.string.ui_dps_settings_applied);
    keyToResId.put("DPS 오버레이 켜짐", R.string.ui_dps_on_state);
    keyToResId.put("[알림 테스트]", R.string.ui_test_title);
    keyToResId.put("가상 네트워크 권한 요청 중", R.string.ui_vpn_requesting);
    keyToResId.put("가상 네트워크 권한 허용, 캡쳐 시작", R.string.ui_vpn_granted);
    keyToResId.put("가상 네트워크 권한이 거부되었습니다", R.string.ui_vpn_denied);
    keyToResId.put("감지 버프 추가", R.string.ui_add_detected);
    // The label with ": " and the same label with ": -\n" are separate keys. The second ends in a
    // newline that belongs to the key, so a caller that drops or changes that newline misses the
    // entry.
    keyToResId.put("강타: ", R.string.ui_heavy_prefix);
    keyToResId.put("강타: -\n", R.string.ui_heavy_none);
    keyToResId.put("계정 삭제", R.string.ui_account_delete);
    keyToResId.put("계정 삭제 중", R.string.ui_account_deleting);
    keyToResId.put("계정 정보를 찾을 수 없습니다", R.string.ui_account_not_found);
    keyToResId.put("공지: ", R.string.ui_notice_prefix);
    keyToResId.put("공통 커스텀 파일 사용 가능", R.string.ui_common_custom_available);
    keyToResId.put("구글 로그인 완료", R.string.ui_login_complete);
    keyToResId.put("구글 로그인 해제 완료", R.string.ui_logout_complete);
    keyToResId.put("구글 로그인이 만료되었습니다", R.string.ui_login_expired);
    keyToResId.put("기기에 저장된 전투 기록이 없습니다.", R.string.ui_no_saved_battles);
    keyToResId.put("기여도: ", R.string.ui_contribution_prefix);
    keyToResId.put("대상", R.string.ui_targets);
    keyToResId.put("디스코드 알림 꺼짐", R.string.ui_discord_notice_off);
    keyToResId.put("디스코드 알림 켜짐", R.string.ui_discord_notice_on);
    keyToResId.put("로그인 상태값이 맞지 않습니다", R.string.ui_login_state_mismatch);
    keyToResId.put("로그인 코드가 없습니다", R.string.ui_login_code_missing);
    // The trailing newline is part of this key. The same sentence without the \n would not be
    // found in the map and would be returned as is.
    keyToResId.put("마비노기 모바일을 실행 후 최소 캐릭터 선택창까지는 들어간 후에 앱을 실행해주세요.\n", R.string.ui_game_start_help);
    keyToResId.put("모비레이 Mini 준비 중", R.string.ui_mini_preparing);
    keyToResId.put("미니맵 권한 요청", R.string.ui_minimap_permission);
    keyToResId.put("미니맵 꺼짐", R.string.ui_minimap_off_state);
    keyToResId.put("미니맵 오버레이 설정 적용", R.string.ui_minimap_applied);
    keyToResId.put("미니맵 켜짐", R.string.ui_minimap_on_state);
    keyToResId.put("미포함", R.string.ui_excluded);
    keyToResId.put("미포함 (기존 웹 배치는 유지)", R.string.ui_excluded_keep_home);
    keyToResId.put("버프 등록 삭제", R.string.ui_buff_deleted);
    keyToResId.put("버프 등록 저장", R.string.ui_buff_saved);
    keyToResId.put("버프 설정 적용", R.string.ui_buff_applied);
    keyToResId.put("버프 오버레이 설정 적용", R.string.ui_buff_overlay_applied);
    keyToResId.put("버프창 권한 요청", R.string.ui_buff_permission);
    keyToResId.put("버프창 꺼짐", R.string.ui_buff_off_state);
    keyToResId.put("버프창 켜짐", R.string.ui_buff_on_state);
    keyToResId.put("브라우저에서 구글 로그인을 진행해주세요", R.string.ui_login_browser_help);
    keyToResId.put("서버 숙제 데이터 갱신 실패", R.string.ui_homework_refresh_failed);
    keyToResId.put("서버 숙제 데이터 갱신 완료", R.string.ui_homework_refreshed);
    keyToResId.put("서버 숙제 데이터 갱신 중", R.string.ui_homework_refreshing);
    keyToResId.put("서버 점검 중으로 이용할 수 없습니다", R.string.ui_maintenance);
    keyToResId.put("선택한 기록을 기기에서 삭제합니다.", R.string.ui_delete_record_help);
    keyToResId.put("설정", R.string.ui_settings);
    keyToResId.put("설정한 알림 경로로 정상 표시됩니다.", R.string.ui_test_help);
    keyToResId.put("소리: 꺼짐", R.string.ui_sound_off);
    keyToResId.put("소리: 켜짐", R.string.ui_sound_on);
    keyToResId.put("손을 떼면 숙제 새로고침", R.string.ui_release_refresh);
    keyToResId.put("숙제 데이터 삭제 완료", R.string.ui_homework_deleted);
    keyToResId.put("숙제 데이터 삭제는 로그인 후 이용할 수 있습니다.", R.string.ui_homework_delete_login);
    keyToResId.put("숙제 데이터는 로그인 후 불러올 수 있습니다", R.string.ui_homework_load_login);
    keyToResId.put("숙제도우미 웹을 열었습니다", R.string.ui_homework_web_opened);
    keyToResId.put("숙제도우미는 로그인 후 이용할 수 있습니다.", R.string.ui_homework_login_help);
    keyToResId.put("스킬명: ", R.string.ui_skill_name_prefix);
    keyToResId.put("시작하기", R.string.ui_start);
    keyToResId.put("알림 개별 지정 꺼짐", R.string.ui_individual_notice_off);
    keyToResId.put("알림 개별 지정 켜짐", R.string.ui_individual_notice_on);
    keyToResId.put("알림 꺼짐", R.string.ui_notice_off);
    keyToResId.put("알림 켜짐", R.string.ui_notice_on);
    keyToResId.put("앱 종료 중...", R.string.ui_exiting);
    keyToResId.put("앱종료하기", R.string.ui_exit_app_alt);
    keyToResId.put("업데이트 후 이용해주세요.", R.string.ui_update_help);
    keyToResId.put("업로드에 실패했습니다.", R.string.ui_upload_failed);
    keyToResId.put("연타: ", R.string.ui_multi_prefix);
    keyToResId.put("연타: -\n", R.string.ui_multi_none);
    keyToResId.put("오버레이 권한 요청", R.string.ui_overlay_permission);
    keyToResId.put("이 항목 커스텀 파일 선택됨", R.string.ui_event_file_selected);
    keyToResId.put("이 항목: 개별 설정 사용", R.string.ui_event_individual);
    keyToResId.put("이 항목: 공통 설정 사용", R.string.ui_event_common);
    keyToResId.put("이벤트별 커스텀 알림음 적용", R.string.ui_event_custom_applied);
    keyToResId.put("이벤트별 표시/소리 설정 적용", R.string.ui_event_display_applied);
    keyToResId.put("이벤트별 표시/소리: 꺼짐", R.string.ui_event_display_off);
    keyToResId.put("이벤트별 표시/소리: 켜짐", R.string.ui_event_display_on);
    keyToResId.put("저장된 전투 기록 업로드 중...", R.string.ui_saved_uploading);
    keyToResId.put("저장된 전투 기록을 불러올 수 없습니다.", R.string.ui_saved_load_failed);
    keyToResId.put("전투 기록", R.string.ui_battle_record);
    keyToResId.put("전투 기록 삭제", R.string.ui_delete_battle_record);
    keyToResId.put("전투 기록 업로드 중...", R.string.ui_battle_uploading);
    keyToResId.put("전투 기록 작업을 마쳤습니다.", R.string.ui_battle_task_done);
    keyToResId.put("전투 기록 저장 중...", R.string.ui_battle_saving);
    keyToResId.put("전투 기록을 삭제하지 못했습니다.", R.string.ui_battle_delete_failed);
    keyToResId.put("전투 기록을 삭제했습니다.", R.string.ui_battle_deleted);
    keyToResId.put("참여자", R.string.ui_participants);
    keyToResId.put("총데미지: ", R.string.ui_total_damage_prefix);
    keyToResId.put("최대데미지: ", R.string.ui_max_damage_prefix);
    keyToResId.put("최소데미지: ", R.string.ui_min_damage_prefix);
    keyToResId.put("최신 버전: ", R.string.ui_latest_version_prefix);
    keyToResId.put("추가타: ", R.string.ui_additional_prefix);
    keyToResId.put("추가타: -\n", R.string.ui_additional_none);
    keyToResId.put("치명타: ", R.string.ui_critical_prefix);
    keyToResId.put("치명타: -\n", R.string.ui_critical_none);
    keyToResId.put("캐릭터 삭제", R.string.ui_delete_character);
    keyToResId.put("캐릭터 삭제 중", R.string.ui_deleting_character);
    keyToResId.put("캡쳐 중지 요청", R.string.ui_capture_stop_request);
    keyToResId.put("커스텀 알림음 선택 취소", R.string.ui_custom_sound_cancelled);
    keyToResId.put("커스텀 알림음 적용", R.string.ui_custom_sound_applied);
    keyToResId.put("커스텀 파일 없음", R.string.ui_no_custom_file);
    keyToResId.put("코드 불러오기 실패", R.string.ui_data_load_failed);
    keyToResId.put("코드 불러오는 중...", R.string.ui_data_loading);
    keyToResId.put("코드와 설정을 불러오는 중입니다.", R.string.ui_data_settings_loading);
    // Status messages such as "applied" or "deleted" notices are plain keys with no markers. They
    // resolve through lookup alone, and passing them to format just returns the same resolved
    // text.
    keyToResId.put("키워드 목록 적용", R.string.ui_keywords_applied);
    keyToResId.put("키워드 삭제", R.string.ui_keyword_deleted);
    keyToResId.put("타수: ", R.string.ui_hit_count_prefix);
    keyToResId.put("테스트 알림 전송", R.string.ui_test_sent);
    keyToResId.put("통계 초기화 완료", R.string.ui_stats_reset);
    keyToResId.put("파티 공유 꺼짐", R.string.ui_party_share_off_state);
    keyToResId.put("파티 공유 켜짐", R.string.ui_party_share_on_state);
    keyToResId.put("평균데미지: ", R.string.ui_average_damage_prefix);
    keyToResId.put("포함", R.string.ui_included);
    keyToResId.put("현재 버전: ", R.string.ui_current_version_prefix);
    keyToResId.put("특수 피해 (무)", R.string.ui_special_none);
    keyToResId.put("특수 피해 (화염)", R.string.ui_special_fire);
    keyToResId.put("특수 피해 (냉기)", R.string.ui_special_ice);
    keyToResId.put("특수 피해 (전기)", R.string.ui_special_electric);
    keyToResId.put("특수 지속 피해 (상처)", R.string.ui_dot_wound);
    keyToResId.put("특수 지속 피해 (빙결(전기))", R.string.ui_dot_freeze);
    keyToResId.put("특수 지속 피해 (절망)", R.string.ui_dot_despair);
    keyToResId.put("특수 지속 피해 (감전(전기))", R.string.ui_dot_shock);
    keyToResId.put("특수 지속 피해 (중독(독))", R.string.ui_dot_poison);
    keyToResId.put("특수 지속 피해 (두려움)", R.string.ui_dot_fear);
    keyToResId.put("특수 지속 피해 (심판)", R.string.ui_dot_judgment);
    keyToResId.put("특수 설치 피해 (무)", R.string.ui_placed_none);
    keyToResId.put("특수 설치 피해 (화염)", R.string.ui_placed_fire);
    keyToResId.put("특수 설치 피해 (냉기)", R.string.ui_placed_ice);
    keyToResId.put("특수 설치 피해 (전기)", R.string.ui_placed_electric);
    keyToResId.put("300 달성", R.string.ui_reached_300);
    keyToResId.put("DPS 오버레이 끄기", R.string.ui_dps_overlay_off);
    keyToResId.put("DPS 오버레이 켜기", R.string.ui_dps_overlay_on);
    keyToResId.put("[가공 완료] ", R.string.ui_process_title);
    keyToResId.put("[가공 완료] 전체 제작대", R.string.ui_all_processing_done);
    keyToResId.put("[귓말알림]", R.string.ui_whisper_title);
    keyToResId.put("[소울스트림]", R.string.ui_soul_title);
    keyToResId.put("[채집물 탐색]", R.string.ui_gather_title);
    keyToResId.put("[파티초대] ", R.string.ui_party_title);
    // A Formatter specifier can sit inside longer text. Here "%.1f" stays in the resolved string
    // and is filled only if a caller passes the result to String.format, for example 3.25 becomes
    // "3.3" under its half-up rounding.
    keyToResId.put("각성 OFF : %.1f초", R.string.ui_awakening_off_timer);
    keyToResId.put("각성 ON : %.1f초", R.string.ui_awakening_on_timer);
    keyToResId.put("각성 Ready!", R.string.ui_awakening_ready);
    keyToResId.put("계산 중", R.string.ui_calculating);
    keyToResId.put("고정", R.string.ui_fixed);
    // "%%" is Formatter syntax for a literal percent sign. format does not touch it, so the text
    // still contains "%%" unless it also goes through String.format. That call turns 12.5 into "내
    // 피해 12.5%".
    keyToResId.put("내 피해 %.1f%%", R.string.ui_self_damage_percent);
    keyToResId.put("내 피해 %.1f%% / 다른 피해 %.1f%%", R.string.ui_self_other_damage);
    keyToResId.put("누군가에게 메시지가 도착했어요.", R.string.ui_whisper_received);
    keyToResId.put("님이 스텔라 픽을 보냈어요.", R.string.ui_stella_sender_suffix);
    keyToResId.put("다른 전투 기록 작업이 진행 중입니다.", R.string.ui_record_busy);
    keyToResId.put("레이미니", R.string.ui_brand_alt);
    keyToResId.put("로그인 후 웹 업로드를 이용할 수 있습니다.", R.string.ui_upload_login);
    keyToResId.put("로그인 후 웹 업로드를 이용할 수 있습니다. 기록은 기기에 저장했습니다.", R.string.ui_upload_login_saved);
    keyToResId.put("매칭불가", R.string.ui_unmatched);
    keyToResId.put("면역(예상) %.1f초", R.string.ui_immunity_timer);
    keyToResId.put("명", R.string.ui_people_unit);
    // Separator fragments with leading or trailing spaces and a vertical bar are keys too. Callers
    // that join fragments depend on these exact spaces being kept.
    keyToResId.put("명 | ", R.string.ui_people_separator);
    keyToResId.put("모비레이 Mini", R.string.ui_brand_full);
    keyToResId.put("모비레이 서버 점검중", R.string.ui_server_maintenance);
    keyToResId.put("몬스터 ", R.string.ui_monster_prefix);
    keyToResId.put("버튼 보이기", R.string.ui_show_buttons);
    keyToResId.put("브레이크 %.1f%%", R.string.ui_break_percent);
    keyToResId.put("브레이크 %.1f초", R.string.ui_break_timer);
    keyToResId.put("비활성", R.string.ui_inactive);
    keyToResId.put("사용 가능", R.string.ui_available);
    keyToResId.put("스텔라 픽이 왔어요", R.string.ui_stella_received);
    keyToResId.put("시간 : ", R.string.ui_time_prefix);
    keyToResId.put("시간(2분) : ", R.string.ui_two_minute_time_prefix);
    keyToResId.put("아이템", R.string.ui_item_generic);
    keyToResId.put("아이템 ", R.string.ui_item_prefix);
    keyToResId.put("앱이 종료 중이라 작업을 시작할 수 없습니다.", R.string.ui_app_stopping);
    keyToResId.put("연결이 완료되었습니다.", R.string.ui_connection_done);
    keyToResId.put("웹 업로드에 실패했습니다.", R.string.ui_web_upload_failed);
    keyToResId.put("웹 업로드에 실패했습니다. 기록은 기기에 저장했습니다.", R.string.ui_web_upload_failed_saved);
    keyToResId.put("유지중", R.string.ui_maintained);
    keyToResId.put("저장된 전투 기록을 웹에 업로드했습니다.", R.string.ui_stored_uploaded);
    keyToResId.put("저장할 전투 데이터가 없습니다.", R.string.ui_no_battle_to_save);
    keyToResId.put("전투 기록 저장에 실패했습니다.", R.string.ui_battle_save_failed);
    keyToResId.put("전투 기록을 웹에 업로드했습니다.", R.string.ui_battle_uploaded);
    keyToResId.put("전투 기록을 자동 업로드했습니다.", R.string.ui_battle_auto_uploaded);
    keyToResId.put("전투 기록을 저장했습니다.", R.string.ui_battle_saved);
    keyToResId.put("제작대", R.string.ui_station);
    keyToResId.put("제작대 ", R.string.ui_station_prefix);
    keyToResId.put("채집물", R.string.ui_gatherable);
    keyToResId.put("채집물 탐색이 종료되었습니다.", R.string.ui_gather_search_ended);
    // Suffix keys begin with a space so that they can follow a name directly. Trimming that space
    // in the caller would make the lookup miss.
    keyToResId.put(" 채집 완료", R.string.ui_gather_done_suffix);
    keyToResId.put(" 탐색이 종료되었습니다.", R.string.ui_search_ended_suffix);
    keyToResId.put("침식", R.string.ui_erosion);
    keyToResId.put("침식 (2배)", R.string.ui_erosion_double);
    keyToResId.put("캡처 대기중", R.string.ui_capture_waiting);
    keyToResId.put("캡처 중지됨", R.string.ui_capture_stopped);
    keyToResId.put("캡처 진행중", R.string.ui_capture_running);
    keyToResId.put("쿨타임 ", R.string.ui_cooldown_prefix);
    keyToResId.put("통계시작", R.string.ui_stats_start_short);
    keyToResId.put("통계중지", R.string.ui_stats_stop_short);
    keyToResId.put("활성 ", R.string.ui_active_prefix);
    keyToResId.put("활성 0", R.string.ui_active_zero);
    keyToResId.put("황금 고양이 상인이 등장했습니다.", R.string.ui_golden_cat_message);
    keyToResId.put("맵 데이터 대기중", R.string.ui_map_waiting);
    keyToResId.put("맵 이동 후 표시됩니다", R.string.ui_map_move_help);
    keyToResId.put("맵핵은 나빠요!", R.string.ui_map_notice);
    keyToResId.put("콘텐츠", R.string.ui_content);
    keyToResId.put("[클리어 알림]", R.string.ui_clear_notice);
    keyToResId.put(" 클리어 완료", R.string.ui_clear_suffix);
    keyToResId.put("내 캐릭터", R.string.ui_self_character);
    keyToResId.put("모비레이 알림", R.string.ui_notification_channel);
    keyToResId.put("모비레이 알림 소리", R.string.ui_notification_sound_channel);
    keyToResId.put("소리와 함께 표시하는 모비레이 알림", R.string.ui_channel_sound_description);
    keyToResId.put("파티 초대, 클리어, 숙제 관련 알림", R.string.ui_channel_description);
    // Multi-digit and repeated markers are fine here because the pattern accepts any run of
    // digits. As an example, with resources unset, format(this key, 2, 5, 1) yields "2개 완료 | 완료
    // 5개, 남음 1개".
    keyToResId.put("{0}개 완료 | 완료 {1}개, 남음 {2}개", R.string.ui_process_item_counts);
    keyToResId.put("제작대 완료 | 완료 {0}개, 남음 {1}개", R.string.ui_process_station_counts);
    // This key goes up to {4}, so five arguments are needed. format only swaps in an argument
    // where its index is in range, so any missing one leaves its marker visible, for example
    // "{4}".
    keyToResId.put("{0} 완료 | 완료 {1}개, 남음 {2}개\n전체 {3}/{4} 제작대 완료", R.string.ui_process_all_counts);
    keyToResId.put("알림음 {0}", R.string.ui_sound_number);
    keyToResId.put("외형 정보가 없거나 대기 목록이 가득 찼습니다. 업로드 후 가까이에서 다시 공유해 주세요.", R.string.ui_fashion_missing);
    keyToResId.put("{0}님의 코디를 받았습니다. 정보 화면에서 웹에 업로드해 주세요.", R.string.ui_fashion_received);
    keyToResId.put("(도트)", R.string.ui_dot_suffix);
    keyToResId.put("입주자 목록을 열어 공동소유자를 확인해 주세요.", R.string.ui_studio_members_help);
    keyToResId.put("캐릭터 정보 확인 중입니다. 완료되지 않으면 캐릭터에 다시 접속해 주세요.", R.string.ui_studio_character_loading);
    keyToResId.put("패션·가구 정보를 해석하지 못했습니다. 캐릭터 재접속 후 다시 확인해 주세요.", R.string.ui_studio_parse_failed);
    keyToResId.put("공동소유자 확인 중", R.string.ui_studio_owner_loading);
    keyToResId.put("소유주 확인 불가 · 입주자 목록을 다시 열어 주세요.", R.string.ui_studio_owner_unknown);
    keyToResId.put("공동소유자 확인됨", R.string.ui_studio_owner_confirmed);
    keyToResId.put("현재 계정은 입주자 목록에 없습니다.", R.string.ui_studio_not_resident);
    keyToResId.put("캐릭터 정보 대기 중 · 캡처를 켜고 캐릭터에 다시 접속해 주세요.", R.string.ui_studio_waiting);
    keyToResId.put("캐릭터 정보를 먼저 받아 주세요.", R.string.ui_studio_need_character);
    keyToResId.put("구글 로그인이 필요합니다.", R.string.ui_studio_need_login);
    keyToResId.put("업로드 데이터가 서버 허용 크기를 초과했습니다.", R.string.ui_studio_too_large);
    keyToResId.put("로그인이 만료되었습니다. 구글 로그인 후 다시 시도해 주세요.", R.string.ui_studio_login_expired);
    keyToResId.put("서버에서 데이터를 적용하지 못했습니다.", R.string.ui_studio_server_failed);
    keyToResId.put("미수신 (마이홈 재입장 필요)", R.string.ui_studio_home_missing);
    keyToResId.put("업로드 실패 (HTTP {0})", R.string.ui_studio_http_error);
    // The "!" text and the parts joined by middle dots are literal content of the key. Only the
    // four numbered markers change, and format fills them from arguments 0 to 3.
    keyToResId.put("{0} · 정보 수신 {1}\n패션·염색약·보유 가구 준비됨 / 마이홈 배치 {2}\n공유 받은 코디 {3}개 · 일반 채팅 !패션 받는사람닉네임", R.string.ui_studio_summary);
    keyToResId.put("코드 불러오기 완료", R.string.ui_data_load_complete);
  }

  /** Looks up the active-language string by the runtime Korean source key. */
  public static String lookup(String ko) {
    // HashMap.get allows a null key and returns null for it, and the ko value is then returned as
    // is. So lookup(null) returns null.
    Integer id = keyToResId.get(ko);
    // The volatile field is read once into a local. The null check and the getString call then use
    // the same object even if another thread changes the field between them.
    Resources r = resources;
    // The key itself is returned whenever the id is missing or resources is unset, so text never
    // resolves to empty just because a mapping is absent. As an example, with resources null,
    // lookup("닫기") returns "닫기". Once resources is set, it returns the ui_close resource for the
    // current configuration.
    return (id == null || r == null) ? ko : r.getString(id.intValue());
  }

  /** lookup plus positional {0} {1} ... substitution in the translated string. */
  public static String format(String ko, Object... args) {
    // The text is resolved before substitution, so markers are found in the resolved string. A
    // resolved string may therefore place {1} before {0}, and format still pairs each marker with
    // args at the same index. The ko argument must be non-null, because its resolved text is
    // handed to the matcher.
    String s = lookup(ko);
    // The pattern matches a brace, one or more ASCII digits and a closing brace. Forms such as
    // "{}", "{ 0}" or "{a}" are not matched and stay as literal text. The pattern is compiled
    // again on every call.
    Matcher m = Pattern.compile("\\{([0-9]+)\\}").matcher(s);
    // Matcher.appendReplacement and appendTail build the result into a StringBuffer. The buffer
    // collects the text between matches along with each replacement.
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      // Group 1 holds just the digits. Integer.parseInt throws NumberFormatException when they
      // exceed int range, so a marker like "{99999999999}" in the resolved text fails the whole
      // call.
      int idx = Integer.parseInt(m.group(1));
      // An index with no matching argument keeps the original marker. As an example,
      // format("{0}초") with no arguments returns "{0}초". A null argument becomes the text "null"
      // through String.valueOf.
      String rep = (idx < args.length) ? String.valueOf(args[idx]) : m.group();
      // quoteReplacement makes '$' and '\' in an argument literal. Without it, an argument such as
      // "$5" would be read as a group reference and cause an exception or wrong output.
      m.appendReplacement(sb, Matcher.quoteReplacement(rep));
    }
    // appendTail copies the text after the last marker. As an example, with resources unset,
    // format("{0}초", 3) gets "3" from the loop and "초" from this call.
    m.appendTail(sb);
    // When the resolved text has no markers, the loop never runs and appendTail copies the whole
    // string, so the result equals lookup(ko).
    return sb.toString();
  }
}
