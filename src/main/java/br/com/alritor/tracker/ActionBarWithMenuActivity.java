package br.com.alritor.tracker;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.alritor.dao.User;

/**
 * Base activity that shares one options menu and the custom action bar title handling. The menu
 * helpers do nothing until onCreateOptionsMenu has stored the menu.
 */
public class ActionBarWithMenuActivity extends ActionBarActivity {
	///Objeto principal referente ao Menu
	private Menu mainMenu;
	
	//Apenas para ignorar a alteração de titulo
	private boolean ignoreTitle = false;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		//Hide export item
		menu.findItem(R.id.action_export).setVisible(false);
		
		// The same item reads as change or register password, depending on whether a user is
		// stored.
		if (User.isInserted())  {
			menu.findItem(R.id.action_alter_password).setTitle(R.string.menu_title_alter_password);
		} else {
			menu.findItem(R.id.action_alter_password).setTitle(R.string.menu_title_register_password);
		}
		
		mainMenu = menu;
		return true;
	}
	
	/**
	 * Método usado para capturar tecla MENU, e abrir o item de menu "mais" correspondente
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retorno;
		// The hardware MENU key opens the "more" item only when the menu exists and the action bar
		// is showing; otherwise default handling applies.
		if (mainMenu != null	&& getSupportActionBar().isShowing() 
								&& keyCode == KeyEvent.KEYCODE_MENU) {
			mainMenu.performIdentifierAction(R.id.menu_more, 0);
			retorno = true;
		} else {
			retorno = super.onKeyUp(keyCode, event);
		}
		return retorno;
	}

	//Método auxiliar para alterar um titulo de um item(Modo segurança)
	public void alterTitleItem(int item, int title) {
		if (mainMenu != null) {
			MenuItem menuItem = mainMenu.findItem(item);
			if (menuItem != null) {
				menuItem.setTitle(title);
			}
		}
	}

	//Método auxiliar para ocultar ou reexibir o menu de acoes
	public void hideAppBarMenu(boolean hide) {
		if (mainMenu != null) {
			if (hide) {
				mainMenu.clear();
			} else if(!mainMenu.hasVisibleItems()) {
				// Inflated as onCreateOptionsMenu does it, with the export item hidden and the
				// password item titled for the stored user.
				onCreateOptionsMenu(mainMenu);
			}
		} 
	}

	public void hideActionBar(boolean hide) {
		if (hide && getSupportActionBar().isShowing()) {
			getSupportActionBar().hide();
		} else if (!hide && !getSupportActionBar().isShowing()) {
			getSupportActionBar().show();
		}
	}
	
	public void setLayout(int resActionBar) {
		getSupportActionBar().setCustomView(resActionBar);
	}
	
	/**
	 * Método para inserir um title personalizado na ActionBar
	 * 
	 * É necessário um layout de action bar para ele, com TextView e ImagButton
	 * Os IDs do TextView e ImageButton serão respectivamente:
	 * @id title
	 * @id menu_back
	 * 
	 * Ao clicar no botão voltar, volta na pilha de fragments ou, se vazia, para {@link MainFragment}
	 * @param resActionBar Layout para ser inflado na ActionBar
	 * @param title Titulo para ser inserido no TextView do ActionBar correspondente
	 */
	public void setLayout(int resActionBar, int title) {
		// One-shot skip set by goBack when it shows MainFragment. Clearing the flag here means
		// only that next title change is ignored.
		if (ignoreTitle) {
			ignoreTitle = false;
			return;
		} 
		View customTitle = getLayoutInflater().inflate(resActionBar, null);
		TextView txt = (TextView) customTitle.findViewById(R.id.title);
		txt.setText(title);
		
		getSupportActionBar().setCustomView(customTitle);
		
		ImageButton btn = (ImageButton) customTitle.findViewById(R.id.menu_back);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
	}	

	public void setMenuItemsVisibility(boolean visibility, int ... itemsIds) {
		if (mainMenu != null) {
			// No ids hides or restores the whole menu. Otherwise every id must exist in the menu,
			// because each findItem result is used unchecked.
			if (itemsIds.length == 0) {
				hideAppBarMenu(!visibility);
				return;
			}
			for (int item : itemsIds) {
				MenuItem menuItem = mainMenu.findItem(item);
				menuItem.setVisible(visibility);
			}
		}
	}
	
	public void goBack() {
		// A non-empty back stack is popped at once. Otherwise MainFragment replaces the container
		// without being added to the back stack.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		} else {
			ignoreTitle = true;
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, new MainFragment())
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.commit();
		}
	}
}
