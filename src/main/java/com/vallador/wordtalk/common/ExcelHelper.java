/*
 * Converts spreadsheets to and from WordInfo lists with Apache POI. Names ending in ".xlsx", in
 * any letter case, use the XSSF classes, and all others use the binary HSSF format. This applies
 * to both import and export. Readers take only the first sheet, skip header row 0 and read columns
 * 0–4 as strings. Writers produce the same header and column order, so an exported file can be
 * read back. I/O failures are printed, and whatever was built so far is returned.
 */
package com.vallador.wordtalk.common;

import android.content.Context;
import android.util.Log;

import com.vallador.wordtalk.WordInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {
	private String TAG = "ExcelHelper";

	private Context context;

	public ExcelHelper(Context context) {
		this.context = context;
	}

	/**
	 * "Words.XLSX" lowercases to end in ".xlsx" and goes to the XSSF reader; ".xls" or any other
	 * ending goes to the HSSF reader.
	 */
	public ArrayList<WordInfo> getData(String fname, String wordbook) {
		if (fname.toLowerCase().endsWith(".xlsx")) {
			return getDataXlsx(fname, wordbook);
		} else {
			return getDataXls(fname, wordbook);
		}
	}

	/**
	 * Data를 읽어 단어 목록으로 반환
	 * 
	 */
	private ArrayList<WordInfo> getDataXls(String fname, String wordbook) {
		WordInfo info = null;
		ArrayList<WordInfo> wordList = new ArrayList<WordInfo>();

		try {
			// 엑셀파일 연결
			POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(fname));
			HSSFWorkbook wb = new HSSFWorkbook(fs);

			HSSFSheet sheet = wb.getSheetAt(0);
			HSSFRow row;
			HSSFCell cell;

			int rows; // 전체 행
			int cells; // 전체 열
			// getLastRowNum is zero-based, so adding 1 gives the row count; r starts at 1 to skip
			// the header row.
			rows = sheet.getLastRowNum() + 1;

			// One buffer is reused for every row, so each slot is reset to "" before its cell is
			// read; otherwise a missing cell would keep the previous row's value.
			String[] arraytext = new String[5];

			// The loop runs to the last row index, so rows after empty rows in the middle are
			// read too; the missing rows themselves are skipped.
			for (int r = 1; r < rows; r++) {

				row = sheet.getRow(r);
				if (row != null) {
					cells = row.getPhysicalNumberOfCells();

					for (int c = 0; c < 5; c++) {
						// 각 셀의 데이터를 가져오기

						arraytext[c] = "";

						cell = row.getCell(c);
						if (cell == null) {
						} else {
							// Only string cells are kept. Numeric, formula, blank and error cells,
							// for example a word typed as a plain number, leave "".
							switch (cell.getCellType()) {
							case HSSFCell.CELL_TYPE_FORMULA:
								break;
							case HSSFCell.CELL_TYPE_NUMERIC:
								break;
							case HSSFCell.CELL_TYPE_STRING:
								arraytext[c] = cell.getStringCellValue();
								break;
							case HSSFCell.CELL_TYPE_BLANK:
								break;
							case HSSFCell.CELL_TYPE_ERROR:
								break;
							}
						}
					}

					String chk = "N";

					// Only the exact trimmed text "암기" (memorized) gives "Y". The exporter's "미암기"
					// (not memorized) and an empty cell both give "N", so a round trip keeps the
					// flag.
					if (arraytext[4] != null
							&& arraytext[4].trim().equals("암기"))
						chk = "Y";

					// Column 0 (trimmed) and column 2 come first, then the flag and the literal
					// "0", then columns 1 and 3, which matches the exporter's column order of
					// word, phonetic, meaning, memo.
					info = new WordInfo(wordbook, arraytext[0].trim(),
							arraytext[2], chk, "0", arraytext[1],
							arraytext[3]);

					wordList.add(info);
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return wordList;
	}

	private ArrayList<WordInfo> getDataXlsx(String fname, String wordbook) {
		WordInfo info = null;
		ArrayList<WordInfo> wordList = new ArrayList<WordInfo>();

		try {
			FileInputStream fis = new FileInputStream(fname);
			// Using XSSF for xlsx format, for xls use HSSF
			XSSFWorkbook workbook = new XSSFWorkbook(fis);

			// Fixed at 1, so the loop reads only the first sheet, like the xls reader.
			int numberOfSheets = 1;

			for (int i = 0; i < numberOfSheets; i++) {
				XSSFSheet sheet = workbook.getSheetAt(i);
				XSSFRow row;
				XSSFCell cell;

				int rows; // 전체 행
				int cells; // 전체 열
				rows = sheet.getLastRowNum() + 1;

				String[] arraytext = new String[5];

				for (int r = 1; r < rows; r++) {

					row = sheet.getRow(r);
					if (row != null) {
						cells = row.getPhysicalNumberOfCells();

						for (int c = 0; c < 5; c++) {
							// 각 셀의 데이터를 가져오기

							arraytext[c] = "";

							cell = row.getCell(c);
							if (cell == null) {
							} else {
								// The case labels are POI's shared cell-type codes, so they match
								// the types of XSSF cells as well.
								switch (cell.getCellType()) {
								case HSSFCell.CELL_TYPE_FORMULA:
									break;
								case HSSFCell.CELL_TYPE_NUMERIC:
									break;
								case HSSFCell.CELL_TYPE_STRING:
									arraytext[c] = cell.getStringCellValue();
									break;
								case HSSFCell.CELL_TYPE_BLANK:
									break;
								case HSSFCell.CELL_TYPE_ERROR:
									break;
								}
							}
						}

						String chk = "N";

						if (arraytext[4] != null
								&& arraytext[4].trim().equals("암기"))
							chk = "Y";

						info = new WordInfo(wordbook, arraytext[0].trim(),
								arraytext[2], chk, "0", arraytext[1],
								arraytext[3]);

						wordList.add(info);
					}

				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return wordList;
	}

	/**
	 * Data를 읽어 단어 목록으로 반환
	 * 
	 */
	public ArrayList<WordInfo> getData(int rid, String wordbook) {
		WordInfo info = null;
		ArrayList<WordInfo> wordList = new ArrayList<WordInfo>();

		try {
			// 엑셀파일 연결
			InputStream inputStream = context.getResources().openRawResource(
					rid);

			POIFSFileSystem fs = new POIFSFileSystem(inputStream);
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			HSSFSheet sheet = wb.getSheetAt(0);
			HSSFRow row;
			HSSFCell cell;

			int rows; // 전체 행
			int cells; // 전체 열
			rows = sheet.getLastRowNum() + 1;

			String[] arraytext = new String[5];

			for (int r = 1; r < rows; r++) {

				row = sheet.getRow(r);
				if (row != null) {
					cells = row.getPhysicalNumberOfCells();

					for (int c = 0; c < 5; c++) {
						// 각 셀의 데이터를 가져오기

						arraytext[c] = "";
						cell = row.getCell(c);
						if (cell == null) {
						} else {
							switch (cell.getCellType()) {
							case HSSFCell.CELL_TYPE_FORMULA:
								break;
							case HSSFCell.CELL_TYPE_NUMERIC:
								break;
							case HSSFCell.CELL_TYPE_STRING:
								arraytext[c] = cell.getStringCellValue();
								break;
							case HSSFCell.CELL_TYPE_BLANK:
								break;
							case HSSFCell.CELL_TYPE_ERROR:
								break;
							}
						}
					}

					String chk = "N";

					if (arraytext[4] != null
							&& arraytext[4].trim().equals("암기"))
						chk = "Y";

					info = new WordInfo(wordbook, arraytext[0].trim(),
							arraytext[2], chk, "0", arraytext[1],
							arraytext[3]);

					wordList.add(info);
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return wordList;
	}

	/**
	 * Chooses the writer by the same ".xlsx" rule as getData; the result is the number of word
	 * rows built.
	 */
	public int exportWordbook(ArrayList<WordInfo> wordList, String saveFilePathName) {
		if (saveFilePathName.toLowerCase().endsWith(".xlsx")) {
			return exportWordbookXlsx(wordList, saveFilePathName);
		} else {
			return exportWordbookXls(wordList, saveFilePathName);
		}
	}

	private int exportWordbookXlsx(ArrayList<WordInfo> wordList, String saveFilePathName) {
		int cnt = 0;
		try {

			XSSFWorkbook wb = new XSSFWorkbook();
			XSSFSheet sheet = wb.createSheet("ddd");

			// Row 0 is a header naming word, phonetic symbols, meaning, memo and memorized status,
			// matching the columns the readers expect.
			XSSFRow row = sheet.createRow(0);
			XSSFCell cell = row.createCell(0);
			cell.setCellValue("단어");
			cell = row.createCell(1);
			cell.setCellValue("발음기호");
			cell = row.createCell(2);
			cell.setCellValue("뜻");
			cell = row.createCell(3);
			cell.setCellValue("메모");
			cell = row.createCell(4);
			cell.setCellValue("암기여부");

			for (int i = 0; i < wordList.size(); i++) {
				// Words go to rows 1 and onward, so wordList index i lands on sheet row i + 1.
				row = sheet.createRow(i + 1);
				WordInfo info = wordList.get(i);

				cell = row.createCell(0);
				cell.setCellValue(info.word);
				cell = row.createCell(1);
				cell.setCellValue(info.phonetic);
				cell = row.createCell(2);
				cell.setCellValue(info.mean);
				cell = row.createCell(3);
				cell.setCellValue(info.memo);
				cell = row.createCell(4);
				String cell4 = "";
				// "Y" becomes "암기" (memorized), and any other value becomes "미암기" (not memorized),
				// which the readers map back to "N".
				if (info.check_yn.equals("Y"))
					cell4 = "암기";
				else
					cell4 = "미암기";
				cell.setCellValue(cell4);

				// Counts rows added to the workbook in memory, before the file is written, so a
				// failed write still returns the full count.
				cnt++;
			}

			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(saveFilePathName);
				wb.write(fos);

			} catch (Exception ex) {
				Log.d(TAG, "exportWordbookXlsx 1 : " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				// Closing in finally releases the file even when write fails; an IOException from
				// close reaches the outer catch and is logged with the "2" tag.
				if (fos != null) {
					fos.close();
				}
			}

		} catch (Exception ex) {
			Log.d(TAG, "exportWordbookXlsx 2 : " + ex.getMessage());
			ex.printStackTrace();
		}

		return cnt;
	}

	
	/**
	 * Same header and row layout as the xlsx writer, on a default-named sheet. Errors from opening
	 * or writing the file are caught with no log, and the count is still returned.
	 */
	private int exportWordbookXls(ArrayList<WordInfo> wordList, String saveFilePathName) {
		int cnt = 0;
		try {
			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet sheet = wb.createSheet();

			HSSFRow row = sheet.createRow(0);
			HSSFCell cell = row.createCell(0);
			cell.setCellValue("단어");
			cell = row.createCell(1);
			cell.setCellValue("발음기호");
			cell = row.createCell(2);
			cell.setCellValue("뜻");
			cell = row.createCell(3);
			cell.setCellValue("메모");
			cell = row.createCell(4);
			cell.setCellValue("암기여부");

			for (int i = 0; i < wordList.size(); i++) {
				row = sheet.createRow(i + 1);
				WordInfo info = wordList.get(i);

				cell = row.createCell(0);
				cell.setCellValue(info.word);
				cell = row.createCell(1);
				cell.setCellValue(info.phonetic);
				cell = row.createCell(2);
				cell.setCellValue(info.mean);
				cell = row.createCell(3);
				cell.setCellValue(info.memo);
				cell = row.createCell(4);
				String cell4 = "";
				if (info.check_yn.equals("Y"))
					cell4 = "암기";
				else
					cell4 = "미암기";
				cell.setCellValue(cell4);

				cnt++;
			}

			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(saveFilePathName);
				wb.write(fos);

			} catch (Exception ex) {
			} finally {
				if (fos != null) {
					fos.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return cnt;
	}
}
